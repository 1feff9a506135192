/*
 * Holds what attestation verification shares: the Genuity verdicts the listeners report, the
 * maximum attestation age in milliseconds, and a hostname match against a certificate's subject
 * alternative names.
 */
package app.config

import android.content.Context
import java.security.cert.X509Certificate

/**
 * SafetynetHelper helps verify the result of a SafetyNet Attestation request.
 */
class SafetynetHelper(
    val context: Context, // default timestamp threshold is 5 minutes.
    val timestampThreshold: Int = 300000
) {

    /**
     * Type code of a dNSName entry in an X.509 subject alternative name, as
     * getSubjectAlternativeNames reports it.
     */
    private val DNS_SAN_TYPE = 2

    enum class Genuity {
        GENUINE,
        WRONG_SSL_AUTHORITY,
        WRONG_JSON_SIGNATURE,
        OLD_ATTESTATION,
        WRONG_APK_CERTIFICATE,
        WRONG_NONCE,
        CTS_CHECK_FAILED,
        SERIALIZATION_FAILED,
        RESPONSE_FAILED
    }

    /**
     * Verifies the response received from a request sent to SafetyNet Attestation that the
     * certificate matches for the given hostname.
     */
    fun verifyHostname(hostname: String, leafCert: X509Certificate): Boolean {
        val subjectAlternativeNames = leafCert.subjectAlternativeNames
        // Only the first subject alternative name is examined.
        val iterator = subjectAlternativeNames.iterator()
        return iterator.hasNext() && iterator.next().let {
            // Each entry is a [type, value] list. For example, [2, "attest.android.com"] matches
            // that hostname, while an IP-address entry or a different first name fails.
            listOf(it.first(), it.last()) == listOf(DNS_SAN_TYPE, hostname)
        }
    }
}
