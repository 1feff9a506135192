/*
 * Parses, checks, describes and writes X.509 certificates, and manages the app's certificate files
 * under filesDir. exportCertificateChain joins the KeyChain chain for an alias with the CA
 * certificates parsed from the "ca" configuration string and writes each one as PEM.
 * resetCertificateStorage clears client.crt and the certificates directory, and
 * restoreClientCertificates calls it before rebuilding those files from SecureStorage. verifyChain
 * and describeChain both climb through issuers with findIssuerCertificate until they reach a
 * self-signed certificate or a missing issuer. The preauth methods get a file name by decrypting
 * with a cipher keyed from the license signature bytes.
 */
package app.auth.prompt

import android.content.Context
import android.security.KeyChain
import android.util.Base64
import app.config.CipherUtils
import app.config.SecureStorage
import app.license.LicenseHolder
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import ch.papers.alvenor.utils.NativeDriver
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileWriter
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object CertificateChains {
    fun parseCertificateChain(payload: String): List<X509Certificate> {
        val factory = CertificateFactory.getInstance("X.509")
        val chain = mutableListOf<X509Certificate>()

        // Splitting on the BEGIN marker and dropping the first piece throws away any text before
        // the first certificate, so a payload with no marker gives an empty list.
        payload.split("-----BEGIN CERTIFICATE-----").drop(1).forEach {
            // Each piece must end with the END marker once trimmed, so only whitespace may sit
            // between one certificate and the next; anything else fails the whole parse.
            if (
                it.trim().isEmpty() ||
                !it.trim().endsWith("-----END CERTIFICATE-----")
            )
                throw IllegalArgumentException("payload is not a valid certificate chain")

            val decodedItem =
                it.replace("-----END CERTIFICATE-----", "").replace(" ", "")

            // Base64.decode throws IllegalArgumentException on bad Base64 and generateCertificate
            // throws CertificateException on a malformed certificate; this method catches neither.
            chain.add(
                factory.generateCertificate(
                    ByteArrayInputStream(
                        Base64.decode(decodedItem, Base64.NO_WRAP),
                    )
                ) as X509Certificate
            )
        }

        return chain
    }

    fun findIssuerCertificate(
        needleCertificate: X509Certificate,
        haystackCertificates: List<X509Certificate>,
    ): X509Certificate? {
        // Matches by distinguished name only, with no signature check, and the first match in list
        // order wins.
        return haystackCertificates.firstOrNull {
            needleCertificate.issuerX500Principal == it.subjectX500Principal
        }
    }

    fun verifyChain(
        needleCertificate: X509Certificate,
        haystackCertificates: List<X509Certificate>,
    ): Boolean {
        // A self-signed certificate ends the climb; verify throws on a bad signature instead of
        // returning false, so callers can get either a false result or an exception.
        if (isSelfSigned(needleCertificate)) {
            needleCertificate.verify(needleCertificate.publicKey)
            return true
        }

        // Checks the certificate against its issuer's key and then recurses upward. With leaf,
        // intermediate and root in the list, the leaf is checked against the intermediate, the
        // intermediate against the root, and the root against itself. If no issuer is found, the
        // result is false.
        findIssuerCertificate(needleCertificate, haystackCertificates)?.let {
            needleCertificate.verify(it.publicKey)

            return verifyChain(it, haystackCertificates)
        } ?: return false
    }

    suspend fun resetCertificateStorage(context: Context) {
        File("${context.filesDir.absolutePath}/client.crt").delete()
        // The directory is recreated after the recursive delete so that later writes of ca_cert_
        // and chain_ files find it.
        FileUtils.deleteRecursively(File("${context.filesDir.absolutePath}/certificates/"))
        File("${context.filesDir.absolutePath}/certificates/").mkdirs()
    }

    fun encodeCertificatePem(certificate: Certificate): String {
        // Base64.DEFAULT wraps lines and ends with a newline, which puts the END marker on its own
        // line.
        return "-----BEGIN CERTIFICATE-----\n" +
            "${Base64.encodeToString(certificate.encoded, Base64.DEFAULT)}" +
            "-----END CERTIFICATE-----"
    }

    fun isSelfSigned(certificate: X509Certificate): Boolean =
        certificate.issuerX500Principal == certificate.subjectX500Principal

    fun describeChain(
        certificate: X509Certificate,
        haystackCertificates: List<X509Certificate>
    ): String {
        if (isSelfSigned(certificate))
            return "'${certificate.subjectX500Principal}' is root CA"

        // Each issuer found adds a CRLF-separated line and recurses. A leaf whose intermediate and
        // root are both in the list gives three lines, and the last one is the root line.
        findIssuerCertificate(certificate, haystackCertificates)
            ?.let {
                return "'${certificate.subjectX500Principal}' " +
                    "was issued by found CA " +
                    "'${certificate.issuerX500Principal}'" +
                    "\r\n${describeChain(it, haystackCertificates)}"
            }
            ?:return "'${certificate.subjectX500Principal}' " +
            "was issued by MISSING CA " +
            "'${certificate.issuerX500Principal}'"
    }

    /**
     * Runs synchronously inside suspendCoroutine and resumes exactly once: with the alias on
     * success, or with the exception from KeyChain, the "ca" parse or a file write. A null result
     * from getCertificateChain fails the !! and reaches the outer catch.
     */
    suspend fun exportCertificateChain(context: Context, alias: String): String {
        return suspendCoroutine { continuation ->
            try {
                val resultChain = mutableListOf<X509Certificate>()

                resultChain.addAll(
                    KeyChain.getCertificateChain(
                        context,
                        alias
                    )!!
                )

                try {
                    resultChain.addAll(
                        parseCertificateChain(
                            MainApplication.configuration.readString("ca")
                        )
                    )
                } catch (e: Throwable) {
                    // Returning from the lambda here skips the file writing, so a bad "ca" value
                    // leaves no certificate files from this call.
                    return@suspendCoroutine continuation.resumeWithException(e)
                }

                // Index 0 is the first KeyChain certificate, followed by the rest of that chain
                // and then the configured CA certificates, each written as ca_cert_<index>.crt.
                // Files with higher indices from earlier runs are not removed here.
                resultChain.forEachIndexed { index, certificate ->
                    File("${context.filesDir.absolutePath}/certificates/ca_cert_$index.crt").delete()
                    File("${context.filesDir.absolutePath}/certificates/ca_cert_$index.crt").writeText(
                        encodeCertificatePem(certificate)
                    )
                }

                continuation.resume(alias)
            } catch (e: Throwable) {
                continuation.resumeWithException(e)
            }
        }
    }

    /**
     * Gets the preauth file name by decrypting with a CBC cipher built from the license signature
     * bytes, then places an asset under preauth/ with that name.
     */
    suspend fun updatePreauthState(licenseHolder: LicenseHolder) {
        val preauthFileName = CipherUtils.decryptPayload(
            "",
            CipherUtils.createCbcDecryptCipher(licenseHolder.getLicense().signatureBytes())
        )
        when ("free") {
            "free" -> {
                if (!KerberosConfig.isReady && NativeDriver.isLoaded()) {
                    FileUtils.decryptAssetToFiles(
                        "",
                        "preauth/",
                        preauthFileName
                    )
                } else {
                    FileUtils.decryptAssetToFiles(
                        "",
                        "preauth/",
                        preauthFileName
                    )
                }
            }
            "professional",
            "legacy" -> {
                if (!KerberosConfig.isReady && NativeDriver.isLoaded()) {
                    FileUtils.copyAssetToFiles(
                        CipherUtils.decryptPayload(
                            "",
                            CipherUtils.createCbcDecryptCipher(licenseHolder.getLicense().signatureBytes())
                        ),
                        "preauth/",
                        preauthFileName
                    )
                } else {
                    FileUtils.copyAssetToFiles(
                        CipherUtils.decryptPayload(
                            "",
                            CipherUtils.createCbcDecryptCipher(licenseHolder.getLicense().signatureBytes())
                        ),
                        "preauth/",
                        preauthFileName
                    )
                }
            }
        }
    }

    /**
     * Clears storage first, then reads certChainCounter. A counter of 3 writes client.crt plus
     * certificates/chain_1.crt and certificates/chain_2.crt. A missing entry is written as an
     * empty file, and a non-numeric counter makes toInt throw.
     */
    suspend fun restoreClientCertificates(context: Context) {
        runBlocking { resetCertificateStorage(context) }
        val secureStorage = SecureStorage(context, "certStorage")
        val maxCertChainItems =
            secureStorage.readString("certChainCounter", "0").toInt()

        if (maxCertChainItems > 0) {
            // Index 0 holds the client certificate, higher indices the chain certificates
            for (x in 0 until maxCertChainItems) {
                if (x == 0){
                    val content = secureStorage.readString("client.crt", "")
                    val writer = FileWriter("${context.filesDir.absolutePath}/client.crt")
                    writer.write(content)
                    writer.close()
                }
                else{
                    val content = secureStorage.readString("chain_$x.crt", "")
                    val writer = FileWriter("${context.filesDir.absolutePath}/certificates/chain_$x.crt")
                    writer.write(content)
                    writer.close()
                }

            }
        }
    }

    /**
     * Deletes the preauth file whose name is decrypted the same way as in updatePreauthState; a
     * missing file is ignored.
     */
    suspend fun deletePreauthFile(context: Context, licenseHolder: LicenseHolder) {
        var fileName = context.filesDir.absolutePath
        fileName = fileName + "preauth/" + CipherUtils.decryptPayload(
            "",
            CipherUtils.createCbcDecryptCipher(licenseHolder.getLicense().signatureBytes())
        )
        File(fileName).delete()
    }
}
