/*
 * Supplies minidns with the DNS servers of the device's active network, read once when the object
 * is built.
 */
package app.auth.prompt

import android.content.Context
import android.net.ConnectivityManager
import org.minidns.dnsserverlookup.AbstractDnsServerLookupMechanism

/**
 * Passes priority 1 to the minidns base class; isAvailable is always true, so minidns may pick
 * this mechanism even when the list is empty.
 */
class DnsServerList(context: Context) : AbstractDnsServerLookupMechanism(DnsServerList::class.java.simpleName, 1) {
    private val dnsServers = mutableListOf<String>()

    init {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no link properties leaves the list empty, and later network changes
        // are not picked up.
        connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.let { linkProperties ->
            dnsServers.clear()
            dnsServers.addAll(linkProperties.dnsServers.map { it.hostAddress })
        }
    }

    override fun getDnsServerAddresses(): List<String> = dnsServers

    override fun isAvailable(): Boolean = true
}
