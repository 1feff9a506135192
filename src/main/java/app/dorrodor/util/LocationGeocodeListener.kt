package app.dorrodor.util

import android.location.Geocoder
import android.location.Location
import app.config.SecureStorage
import com.alvenor.utils.dorrodor.LocationUpdateBroadcastReceiver

class LocationGeocodeListener(
    val receiver: LocationUpdateBroadcastReceiver.Companion.LocationRequestSuccessListener,
): u.c.a.a.k.b<Any> {
    override fun a(result: Any?) {
        // A null result fails at location!! below and is swallowed by the catch, so nothing is
        // stored.
        val location = result as Location?

        try {
            val storage = SecureStorage(receiver.context!!, "locationUpdateState")

            val geocoder = Geocoder(receiver.context!!)
            // Geocoding runs before any write, so if it throws, neither coordinate is stored.
            val addresses = geocoder.getFromLocation(location!!.latitude, location.longitude, 1)

            storage.writeString(
                "LONGITUDE_SECURE_STORAGE_KEY",
                location.longitude.toString()
            )

            storage.writeString(
                "LATITUDE_SECURE_STORAGE_KEY",
                location.latitude.toString()
            )

            // Country is stored only when at least one address comes back.
            if (addresses.isNotEmpty()) {
                val country = addresses.first().countryCode

                storage.writeString("country", country)
            }
        } catch (e: Exception) {
        }
    }
}
