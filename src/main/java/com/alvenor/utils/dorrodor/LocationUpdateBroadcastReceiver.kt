/*
 * Feeds location changes into the rule engine. setup registers this receiver with the fused
 * location provider at a fixed interval. Each delivered fix runs a UTILS_ON_LOCATION_UPDATE
 * evaluation, stores the coordinates, and geocodes the fix; a change of country then runs
 * UTILS_ON_COUNTRY_UPDATE. The authenticator source lives in the companion, so setup must run in
 * the process before onReceive uses it.
 */
package com.alvenor.utils.dorrodor

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import app.config.LicensedSettings
import app.config.SecureStorage
import app.dorrodor.util.LocationGeocodeListener
import app.dorrodor.util.NoOpCompletionListener
import java.io.IOException

class LocationUpdateBroadcastReceiver : BroadcastReceiver() {

    companion object
    {
        private lateinit var authenticatorSource: AuthenticatorSource
        fun setup(context: Context, locationUpdateIntervalInSeconds: Int, authenticatorSource: AuthenticatorSource) {
            this.authenticatorSource = authenticatorSource
            // An interval of zero or less requests nothing and also leaves any earlier
            // registration in place.
            if (locationUpdateIntervalInSeconds > 0) {
                val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
                // Request code 0 with the same explicit intent yields the same PendingIntent on
                // every call, so the removal below cancels an earlier registration.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, LocationUpdateBroadcastReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                // New updates are requested only after removal succeeds, so repeated setup calls
                // don't stack registrations; if removal fails, nothing is requested.
                fusedLocationProviderClient.removeLocationUpdates(pendingIntent).addOnSuccessListener {
                    fusedLocationProviderClient.requestLocationUpdates(
                        LocationRequest.create().apply {
                            // Seconds become milliseconds, for example 60 becomes 60000; the Long
                            // literal keeps large intervals from overflowing Int.
                            interval = locationUpdateIntervalInSeconds * 1000L
                            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                        },
                        pendingIntent
                    ).addOnCompleteListener(NoOpCompletionListener)

                    // read the last known location right away
                    fusedLocationProviderClient.lastLocation.addOnSuccessListener(LocationGeocodeListener(context))
                }
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val locationResult = LocationResult.extractResult(intent)
        if (locationResult != null && context != null) {
            val configuration = LicensedSettings(context)
            val dorroDor = DorroDor(context, configuration, authenticatorSource)
            // Both outcomes are ignored here; the event only lets rules react to the new position.
            dorroDor.evaluate("UTILS_ON_LOCATION_UPDATE", "", "", {}, {})

            val secureStorage = SecureStorage(context, "locationUpdateState")
            secureStorage.writeString("LONGITUDE_SECURE_STORAGE_KEY", locationResult.lastLocation.longitude.toString())
            secureStorage.writeString("LATITUDE_SECURE_STORAGE_KEY", locationResult.lastLocation.latitude.toString())
            try {
                val geocoder = Geocoder(context)
                // One address is enough for the country code; an IOException from the geocoder
                // skips the country check, while the coordinates stay stored.
                val addresses = geocoder.getFromLocation(locationResult.lastLocation.latitude, locationResult.lastLocation.longitude, 1)

                if (addresses.isNotEmpty()) {
                    // Defaulting to the current code makes the first geocoded fix count as
                    // unchanged, so the country event fires only when a stored code differs, for
                    // example DE stored and FR now.
                    val previousCountry = secureStorage.readString("country", addresses.first().countryCode)
                    secureStorage.writeString("country", addresses.first().countryCode)
                    if (previousCountry != addresses.first().countryCode) {
                        dorroDor.evaluate("UTILS_ON_COUNTRY_UPDATE", "", "", {}, {})
                    }
                }
            } catch (exception: IOException) {
            }
        }
    }
}
