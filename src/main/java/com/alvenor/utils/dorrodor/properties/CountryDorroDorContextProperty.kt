/*
 * Reads the stored country on every call; the "" default is a string, not null, so the name is
 * always present in the context.
 */
package com.alvenor.utils.dorrodor.properties

import android.content.Context
import app.config.SecureStorage

/**
 * The country code of the last geocoded location, empty before the first one.
 */
class CountryDorroDorContextProperty(val context: Context) : DorroDorContextProperty("country") {
    override fun getValue(): String {
        return SecureStorage(this.context, "locationUpdateState").readString("country", "")
    }
}
