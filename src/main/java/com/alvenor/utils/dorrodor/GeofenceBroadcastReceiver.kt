/*
 * Registers circular geofences that report dwell and exit, and turns those transitions into
 * DorroDor evaluations while keeping a stored list of the fence ids the device is inside. setup
 * must run first. It stores the AuthenticatorSource that onReceive reads from the companion and
 * resets the list. If fine location is granted, it replaces any earlier registration through a
 * remove-then-add chain ending in GeofenceAddSuccessListener.
 */
package com.alvenor.utils.dorrodor

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import com.alvenor.utils.dorrodor.models.GeofenceConfiguration

import app.config.LicensedSettings
import app.config.SecureStorage

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Read by onReceive on each transition, so setup must have run in the same process before
         * a broadcast arrives; otherwise the lateinit access throws.
         */
        lateinit var authenticatorSource: AuthenticatorSource

        fun setup(context: Context, geofenceConfigurations: List<GeofenceConfiguration>, authenticatorSource: AuthenticatorSource) {
            this.authenticatorSource = authenticatorSource
            // The stored list is cleared before the permission check, so a call without fine
            // location still forgets every earlier dwell.
            SecureStorage(context, "geofenceState").writeList("inGeofence", listOf<String>())
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            val geofencingClient = LocationServices.getGeofencingClient(context)
            // With the dwell initial trigger, a device already inside a fence reports a dwell
            // after that fence's loitering delay once the fences are added.
            val geofencingRequestBuilder = GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
            geofenceConfigurations.forEach { geofenceConfiguration ->
                val geofence = Geofence.Builder()
                        .setRequestId(geofenceConfiguration.id)
                        .setCircularRegion(geofenceConfiguration.latitude, geofenceConfiguration.longitude, geofenceConfiguration.radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL)
                        .setLoiteringDelay(geofenceConfiguration.loiteringDelay)
                        .build()
                geofencingRequestBuilder.addGeofence(geofence)
            }
            // Request code 0 with this explicit intent matches the PendingIntent of any earlier
            // setup, which is what lets removeGeofences drop the earlier registration.
            val transition = PendingIntent.getBroadcast(context, 0, Intent(context, GeofenceBroadcastReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            // Earlier geofences are removed even when the list is empty. Adding happens only after
            // removal succeeds, and only with geofences to add. If removal fails, nothing is
            // registered.
            val removal = geofencingClient.removeGeofences(transition)
            if (geofenceConfigurations.isNotEmpty())
                removal.addOnSuccessListener(GeofenceAddSuccessListener(geofencingClient, geofencingRequestBuilder, transition))
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (!geofencingEvent.hasError() && context != null) {
            val dorroDor = DorroDor(context, LicensedSettings(context), authenticatorSource)
            val geofenceState = SecureStorage(context, "geofenceState")
            val inGeofence = geofenceState.readList("inGeofence", listOf(), String::class.java)
            when (geofencingEvent.geofenceTransition) {
                // Dwell
                Geofence.GEOFENCE_TRANSITION_DWELL -> {
                    dorroDor.evaluate("UTILS_ON_IN_GEOFENCE", "", "", {}, {})
                    // plus keeps duplicates, so a second dwell for the same id lists it twice; for
                    // example, [a] plus a dwell on a gives [a, a].
                    geofenceState.writeList("inGeofence", inGeofence.plus(geofencingEvent.triggeringGeofences.map { it.requestId }).toList())
                }
                // Exit
                Geofence.GEOFENCE_TRANSITION_EXIT -> {
                    dorroDor.evaluate("UTILS_ON_EXIT_GEOFENCE", "", "", {}, {})
                    // subtract removes every copy of each exiting id and yields a set, so [a, a,
                    // b] after an exit from a becomes [b].
                    geofenceState.writeList("inGeofence", inGeofence.subtract(geofencingEvent.triggeringGeofences.map { it.requestId }).toList())
                }
            }
        } else {
            geofencingEvent.toString()
        }
    }
}
