/*
 * Whole seconds since the epoch; integer division drops the milliseconds, so 1700000000999 ms
 * gives 1700000000.
 */
package com.alvenor.utils.dorrodor.properties

/**
 * The current time in seconds since the epoch.
 */
class TimestampDorroDorContextProperty : DorroDorContextProperty("timestamp") {
    override fun getValue(): Long {
        return System.currentTimeMillis() / 1000
    }
}
