/*
 * Asks BatteryManager for the capacity property on every call, so each context holds the current
 * level.
 */
package com.alvenor.utils.dorrodor.properties

import android.content.Context
import android.os.BatteryManager

/**
 * The remaining battery capacity in percent.
 */
class BatteryLevelDorroDorContextProperty(val context: Context) : DorroDorContextProperty("battery_level") {
    override fun getValue(): Int {
        return (this.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }
}
