/*
 * Handles a successful location task: the result, cast to a Location, is reverse-geocoded to at
 * most one address, and its coordinates and country code are written to the "locationUpdateState"
 * secure storage.
 */
package app.dorrodor.util

import android.content.Context
import android.location.Geocoder
import android.location.Location
import app.config.SecureStorage

class LocationGeocodeListener(
    val context: Context,
): com.google.android.gms.tasks.OnSuccessListener<Any> {
    override fun onSuccess(result: Any?) {
        val location = result as Location?

        try {
            val storage = SecureStorage(context, "locationUpdateState")

            val geocoder = Geocoder(context)
            // Geocoding runs before any write, so if it throws, nothing is stored.
            val addresses = geocoder.getFromLocation(location!!.latitude, location.longitude, 1)

            storage.writeString(
                "LONGITUDE_SECURE_STORAGE_KEY",
                location.longitude.toString()
            )

            storage.writeString(
                "LATITUDE_SECURE_STORAGE_KEY",
                location.latitude.toString()
            )

            // Coordinates are kept even when no address is found; only the country depends on the
            // lookup.
            if (addresses.isNotEmpty()) {
                val country = addresses.first().countryCode

                storage.writeString("country", country)
            }
        } catch (e: Exception) {
        }
    }
}
