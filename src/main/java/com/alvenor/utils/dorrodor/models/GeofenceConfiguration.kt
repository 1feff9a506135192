package com.alvenor.utils.dorrodor.models

/**
 * One geofence of the smart access configuration, read by Jackson through the no-argument
 * constructor and the setters: radius in meters, loiteringDelay in milliseconds.
 */
data class GeofenceConfiguration(
    var id: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var radius: Float = 0f,
    var loiteringDelay: Int = 0
)
