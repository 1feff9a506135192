/*
 * Turns a successful SafetyNet attestation response into a Genuity verdict for the callback.
 * onSuccess encodes the request nonce and hands it, with the signed result, to parseAndVerify.
 * parseAndVerify returns the first failed check, or GENUINE if all pass. The shared
 * SafetynetHelper supplies the hostname check and the maximum age.
 */
package app.config

import android.util.Base64
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnSuccessListener
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.json.webtoken.JsonWebSignature
import java.security.cert.X509Certificate

internal class AttestationSuccessListener<TResult>(private val helper: SafetynetHelper,
                                                   private val callback: (SafetynetHelper.Genuity) -> Unit,
                                                   private val nonce: ByteArray
) : OnSuccessListener<TResult> {

    override fun onSuccess(response: TResult) {
        // If TResult is any other type, this cast throws here, outside parseAndVerify's try block.
        val result = response as SafetyNetApi.AttestationResponse
        val jws: String = result.jwsResult
        // NO_WRAP keeps the encoding on one line so it can equal the nonce claim string exactly;
        // this local shadows the raw nonce field.
        val nonce = Base64.encodeToString(nonce, Base64.NO_WRAP)
        callback(parseAndVerify(jws, nonce))
    }

    /**
     * Parses the signed attestation statement and checks its signature, host, age,
     * APK certificate digest, nonce and CTS profile match, in this order.
     */
    private fun parseAndVerify(jws: String, nonce: String): SafetynetHelper.Genuity {
        // Each check returns early on failure. Any exception while parsing or reading claims, such
        // as a missing or non-numeric claim, ends as SERIALIZATION_FAILED.
        return try {
            // Parse JWS as JWT to get claims
            val jwt = JsonWebSignature.Parser(GsonFactory.getDefaultInstance()).parse(jws)
            // Programmatic Attestation requires to check certificate chain for
            // a hostname matching the SSL certificate of attest.android.com
            val certificate: X509Certificate = jwt.verifySignature()
                ?: return SafetynetHelper.Genuity.WRONG_JSON_SIGNATURE

            if (!helper.verifyHostname("attest.android.com", certificate)) {
                return SafetynetHelper.Genuity.WRONG_SSL_AUTHORITY
            }

            val claims = jwt.payload

            // Example: with the default threshold of 300000, a timestamp more than five minutes
            // before now is rejected, while a future timestamp passes.
            val timeStampMs = claims["timestampMs"].toString().toLong()
            if (timeStampMs < System.currentTimeMillis() - helper.timestampThreshold) {
                return SafetynetHelper.Genuity.OLD_ATTESTATION
            }

            // check app digest
            val certificateList = claims["apkCertificateDigestSha256"] as List<*>
            // Non-string entries are dropped, and only the first remaining digest is compared;
            // first() throws on an empty list, which the catch turns into SERIALIZATION_FAILED.
            val certs = certificateList.filterIsInstance<String>()
            val apkCertificateDigestSha256 = certs.first()

            // The production version SHA 256 (encoded to base 64)
            if (apkCertificateDigestSha256 != "6ailf8I7rVzolqAhnMVnhTKNmw/35X/NEgGuvnO68HY=") {
                return SafetynetHelper.Genuity.WRONG_APK_CERTIFICATE
            }

            // The nonce returned must match the one generated for the request.
            val nonceCheck = claims["nonce"].toString()
            if (nonceCheck != nonce) {
                return SafetynetHelper.Genuity.WRONG_NONCE
            }
            // Only ctsProfileMatch decides the final verdict. A missing claim prints as "null",
            // which toBoolean reads as false, giving CTS_CHECK_FAILED.
            val basicIntegrity = claims["ctsProfileMatch"].toString().toBoolean()
            if (basicIntegrity) SafetynetHelper.Genuity.GENUINE else SafetynetHelper.Genuity.CTS_CHECK_FAILED
        } catch (e: Exception) {
            SafetynetHelper.Genuity.SERIALIZATION_FAILED
        }
    }
}
