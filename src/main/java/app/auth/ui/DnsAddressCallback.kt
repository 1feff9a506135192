/*
 * Forwards a resolved address to the UI thread as a DnsAddressUpdater; nothing happens if the
 * fragment has no activity.
 */
package app.auth.ui

import java.net.InetAddress

class DnsAddressCallback(val fragment: NetworkTroubleshootFragment) : (InetAddress) -> Unit {
    override fun invoke(address: InetAddress) {
        fragment.activity?.runOnUiThread(DnsAddressUpdater(this, address))
    }
}
