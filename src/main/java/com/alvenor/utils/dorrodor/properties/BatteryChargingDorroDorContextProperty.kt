/*
 * Reports whether the device is charging, asking BatteryManager again on every getValue call.
 */
package com.alvenor.utils.dorrodor.properties

import android.content.Context
import android.os.BatteryManager

class BatteryChargingDorroDorContextProperty(val context: Context) : DorroDorContextProperty("battery_charging") {
    override fun getValue(): Boolean {
        return (this.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).isCharging
    }
}
