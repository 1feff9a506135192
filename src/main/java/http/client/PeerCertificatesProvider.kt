/*
 * Returns the peer's certificates as X509 certificates. If the client has a certificate chain
 * cleaner, it uses the chain cleaned for the hostname; otherwise it uses the given list. A
 * non-X509 element throws ClassCastException.
 */
package http.client

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import okhttp3.OkHttpClient

class PeerCertificatesProvider
(
    val `handshake` : OkHttpClient,
    val `peerCertificates` : List<Certificate>,
    val `hostname` : String
) : () -> List<X509Certificate>
{
    override fun invoke() : List<X509Certificate>
    {
        return `handshake`.certificateChainCleaner?.clean(`peerCertificates`, `hostname`)?.map { it as X509Certificate } ?: `peerCertificates`.map { it as X509Certificate }
    }
}
