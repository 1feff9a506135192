/*
 * Reads the stored latitude text from secure storage on every call and parses it, so a missing or
 * non-numeric value gives null.
 */
package com.alvenor.utils.dorrodor.properties

import android.content.Context
import app.config.SecureStorage

/**
 * The latitude of the last stored location; null (left out) before the first one.
 */
class LatitudeDorroDorContextProperty(val context: Context) : DorroDorContextProperty("latitude") {
    override fun getValue(): Double? {
        return SecureStorage(this.context, "locationUpdateState").readString("LATITUDE_SECURE_STORAGE_KEY", "").toDoubleOrNull()
    }
}
