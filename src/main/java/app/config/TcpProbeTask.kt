/*
 * Checks whether a TCP connection to host and port opens within 2000 ms. It passes true on success
 * and false on any failure, including timeouts and unresolvable hosts.
 */
package app.config

import java.net.InetSocketAddress
import java.net.Socket

class TcpProbeTask(
    val host: String, val port: Int,
    val callback: (Boolean) -> Unit
) : Runnable {
    override fun run() {
        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(host, port), 2000)
            socket.close()
            callback(true);
        } catch (e: Exception) {
            callback(false);
        }
    }
}
