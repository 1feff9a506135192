/*
 * Decides whether configured smart access still lacks runtime permissions and shows a dialog that
 * offers to request them. The permission list is built once, on first use of the object, and adds
 * activity recognition on Android 10 and later. hasLocationPermissions reads the configuration
 * before checking that list, and the dialog's grant button hands off to PermissionRequestListener.
 */
package app.auth.prompt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import ch.papers.alvenor.MainApplication
import com.alvenor.authenticator.R

object LocationPermissions {
    private val settings get() = MainApplication.configuration

    var requestCode = 3883
    var locationPermissions = arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION)


    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            locationPermissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
        }
        requestCode = 3883
    }

    // True when smart access is configured and at least one required permission is still denied
    fun hasLocationPermissions(context: Context): Boolean {
        // With no smart access rules nothing is needed, so it returns false before checking any
        // permission.
        if (settings.readString("smart_access_rules", "").let { it.isNullOrBlank() }) {
            return false
        }
        // It is also false when no geofences are set and both intervals are unset; -1 is the
        // default read for a missing value.
        if (settings.readString("smart_access_geofences", "").isNullOrBlank()
            && settings.readStringAsInt("smart_access_activity_detection_interval", -1) == -1
            && settings.readStringAsInt("smart_access_location_update_interval", -1) == -1
        ) {
            return false
        }

        // Returns at the first denied entry: fine location granted but activity recognition denied
        // gives true.
        locationPermissions.forEach {
            if (ContextCompat.checkSelfPermission(context, it) ==
                PackageManager.PERMISSION_DENIED
            ) {
                return true
            }
        }
        return false
    }

    fun showMissingPermissionsDialog(activity: FragmentActivity)  {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.missing_permissions))
            .setMessage(activity.getString(R.string.missing_permissions_description))
            .setPositiveButton(
                R.string.grant,
                PermissionRequestListener(activity)
            )
            .setNegativeButton(
                R.string.cancel, EmptyClickListener)
            .show()

    }
}
