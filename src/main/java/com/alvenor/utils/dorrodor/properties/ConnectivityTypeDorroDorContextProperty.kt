/*
 * Reports the device's current connection type as one of CELLULAR, WIFI, ETHERNET, VPN or UNKNOWN.
 * On Android Q and later it reads the active network's transport capabilities; on older releases
 * it reads the legacy network-info type.
 */
package com.alvenor.utils.dorrodor.properties

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/**
 * Fetch value from current application context (provided on instantiation)
 */
class ConnectivityTypeDorroDorContextProperty(val context: Context): DorroDorContextProperty("connection_type") {
    override fun getValue(): String {
        val cm = this.context.getSystemService (Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Map the active network's transport to a connection type string
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Checks run top to bottom and the first match wins, so a VPN over cellular reports
            // CELLULAR. Null capabilities make every check false, which gives UNKNOWN.
            return when
            {
                cm.getNetworkCapabilities (cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ->
                {
                    "CELLULAR"
                }
                cm.getNetworkCapabilities (cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ->
                {
                    "WIFI"
                }
                cm.getNetworkCapabilities (cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> {
                    "ETHERNET"
                }
                cm.getNetworkCapabilities (cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> {
                    "VPN"
                }
                else -> "UNKNOWN"
            }
        }
        // On the pre-Q path, a null activeNetworkInfo gives a null subject and so UNKNOWN.
        // TYPE_MOBILE maps to CELLULAR to match the newer branch.
        return when(cm.activeNetworkInfo?.type)
        {
            (ConnectivityManager.TYPE_WIFI) ->
            {
                "WIFI"
            }
            (ConnectivityManager.TYPE_MOBILE) ->
            {
                "CELLULAR"
            }
            (ConnectivityManager.TYPE_ETHERNET) ->
            {
                "ETHERNET"
            }
            (ConnectivityManager.TYPE_VPN) ->
            {
                "VPN"
            }
            else -> "UNKNOWN"
        }
    }
}
