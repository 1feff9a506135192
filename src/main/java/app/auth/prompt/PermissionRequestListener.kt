/*
 * Starts the platform's runtime request for the location permissions. The outcome arrives in the
 * activity's onRequestPermissionsResult under LocationPermissions.requestCode, which lets the
 * activity tell this request apart from others.
 */
package app.auth.prompt

import android.content.DialogInterface
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

/**
 * The grant button of the missing permissions dialog: asks for the permissions smart access needs.
 */
class PermissionRequestListener(private val activity: FragmentActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        ActivityCompat.requestPermissions(
            activity,
            LocationPermissions.locationPermissions.toTypedArray(),
            LocationPermissions.requestCode
        )
    }
}
