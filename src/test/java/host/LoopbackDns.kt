package host

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import org.minidns.dnsmessage.DnsMessage
import org.minidns.hla.ResolverApi
import org.minidns.record.Record
import org.minidns.record.SRV
import org.minidns.source.NetworkDataSource
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * A DNS server on 127.0.0.1:53 for SRV lookups, given to the app through Android's link properties. `answers`
 * maps a lower-case name to its records (null: no reply). minidns may ask loopback only: its fall-backs are public.
 */
class LoopbackDns(context: Context, private val answers: (String) -> List<SRV>?) : Closeable {
    /**
     * This is a field initialiser declared before init, so the constructor throws before any
     * resolver change if the port cannot be bound.
     */
    private val socket = DatagramSocket(InetSocketAddress("127.0.0.1", 53))

    init {
        ResolverApi.INSTANCE.client.dataSource = object : NetworkDataSource() {
            override fun query(message: DnsMessage, address: InetAddress, port: Int) =
                if (address.isLoopbackAddress) super.query(message, address, port) else throw IOException("$address")
        }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork,
            LinkProperties().apply { addDnsServer(InetAddress.getByName("127.0.0.1")) })
        Thread {
            // runCatching ends the loop silently on any failure, including the SocketException
            // that receive throws once close has shut the socket.
            runCatching {
                while (true) {
                    val packet = DatagramPacket(ByteArray(512), 512).also(socket::receive)
                    val query = DnsMessage(packet.data.copyOf(packet.length))
                    val name = query.question.name
                    // A null from answers sends no reply, so the client waits for its timeout; an
                    // empty list sends a reply with no answer records. For example, a question for
                    // _kerberos._udp.EXAMPLE.TEST is looked up as _kerberos._udp.example.test,
                    // with any trailing dot dropped.
                    val records = answers(name.toString().lowercase().trimEnd('.')) ?: continue
                    val answer = query.asBuilder().setQrFlag(true).setRecursionAvailable(true)
                    for (srv in records) answer.addAnswer(Record(name, Record.TYPE.SRV, Record.CLASS.IN, 0, srv, false))
                    val bytes = answer.build().toArray()
                    socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
                }
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()
}
