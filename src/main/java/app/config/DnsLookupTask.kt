/*
 * Resolves host when run, blocking meanwhile. Passes the address to callback, or the failure's
 * message (empty if absent) to errorCallback.
 */
package app.config

import java.net.InetAddress

class DnsLookupTask(val callback: (InetAddress) -> Unit,
                    val host: String,
                    val errorCallback: (String) -> Unit)
    : Runnable {
    override fun run() {
        try {
            val addr = InetAddress.getByName(host);
            callback(addr)
        } catch (e: Exception) {
            errorCallback(e.message ?: "");
        }
    }
}
