/*
 * Reads the stored longitude text from secure storage on every call and parses it, so a missing or
 * non-numeric value gives null.
 */
package com.alvenor.utils.dorrodor.properties

import android.content.Context
import app.config.SecureStorage

/**
 * The longitude of the last stored location; null (left out) before the first one.
 */
class LongitudeDorroDorContextProperty(val context: Context) : DorroDorContextProperty("longitude") {
    override fun getValue(): Double? {
        return SecureStorage(this.context, "locationUpdateState").readString("LONGITUDE_SECURE_STORAGE_KEY", "").toDoubleOrNull()
    }
}
