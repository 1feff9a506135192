/*
 * Asks the system Wi-Fi manager for the current connection's SSID on every read. removeSurrounding
 * strips quotes only when both ends carry one, so "Home" in quotes becomes Home and <unknown ssid>
 * stays as it is.
 */
package com.alvenor.utils.dorrodor.properties

import android.content.Context
import android.net.wifi.WifiManager

/**
 * The SSID of the connected Wi-Fi without the quotes Android puts around it; "<unknown ssid>" when
 * there is none or the location permission is missing.
 */
class WifiSSIDDorroDorContextProperty(val context: Context) : DorroDorContextProperty("wifi_ssid") {
    override fun getValue(): String {
        val wifiManager = this.context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.connectionInfo.ssid.removeSurrounding("\"")
    }
}
