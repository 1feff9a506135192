/*
 * Formats the current moment anew on every read with a 24-hour pattern, and the English locale
 * keeps the digits ASCII, so 9 pm reads 21:00:00.
 */
package com.alvenor.utils.dorrodor.properties

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The device's local time of day as HH:mm:ss, which compares correctly as text.
 */
class LocalTimeDorroDorContextProperty : DorroDorContextProperty("local_time") {
    override fun getValue(): String {
        return SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(Date())
    }
}
