/*
 * Wraps the stored list of geofence IDs, which is empty when nothing is stored, so the context
 * always carries an array, possibly an empty one.
 */
package com.alvenor.utils.dorrodor.properties

import android.content.Context
import app.config.SecureStorage
import org.json.JSONArray

/**
 * The IDs of the geofences the device is in, as stored by GeofenceBroadcastReceiver. A JSONArray,
 * because JSONObject would write a plain List as a string.
 */
class GeofenceDorroDorContextProperty(val context: Context) : DorroDorContextProperty("in_geofence") {
    override fun getValue(): JSONArray {
        return JSONArray(SecureStorage(this.context, "geofenceState").readList("inGeofence", listOf(), String::class.java))
    }
}
