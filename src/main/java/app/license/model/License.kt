/*
 * Decodes a license key into a type, a date, a code and an optional signature. A non-blank key is
 * decrypted with an RSA public key that is itself stored encrypted and unlocked with
 * CipherUtils.zeroBytes, so that value must be set first. A blank key yields the free type with a
 * placeholder code. The decrypted text is then split at fixed positions, and isValid combines the
 * code, the date, the build-allowed types and a revocation list.
 */
package app.license.model

import app.config.BuildConfig
import app.config.CipherUtils
import app.config.Constants
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.apache.commons.codec.binary.Base64

/**
 * nowDate fixes the reference time for isValid, letting callers test against a chosen moment.
 */
class License(encryptedLicenseKey: String = "", val nowDate: Date = Date()) {

    var licenseType: LicenseType = LicenseType.ANDROID_AUTHENTICATOR_FREE
    val licenseData: String
    val encryptedKey: String
    val issueDate: Date
    val code: String
    val signature: String

    companion object {
        // used when the license carries no signature
        var fallbackSignature = ""
    }

    init {

        if (!encryptedLicenseKey.isBlank()) {

            val xCipher = CipherUtils
            val licensePublicKey = "54ZiClE4dba1i0+RP5S2Gcl11wBP6CMDS0fKN4/I1xtREudqLE/jjNZUdSew7wgDZvPRywixGMLPiS26HjRoq2NQfguwvfJu8IHIBAE9l/a+TOInLFceeDzo7LKGL8RUmjsilzOpHo8u0GIiiqLV5F7dSUfr3qqaSGbjvSjeLk+R0WBDk2KSCMhmsYG6HqOAQEtmDRBb4b+ylL0iPaYp5v6a/oJRORVfyjpyHxPM2za03YVSlnGyTtt9VdUTiajZ6qzmA/kYS4zm9WQN+Pi98P7hqHiKdecBpovAnk/UHBb8Npdkt1Z17I8gDQ0MnywR0kePj7EMqEsyhdpyUiTbKAGWqlAuFmTcKDCTK0dr0oMi59jqOhscLbonV+N6d+ARKOsPwWLomD5LvTz75Ai0Y1bBBltcl9lJyIZUnkmPlr9bbw0v5MRFdJBwbB21LCTAINtvjiNSPN3YRHY7184z2tYdrkDTQceqsWhECouPSDt6O839oGe9OZRrDH/TNUmdO1MBNLrmyic5vYSDjd9dOn6Td1rNha+ZEVJBaxgYCHe7EU1UyvBFKuN0C+uJ5DkSEEm5eX5XM8yy2c4wuW5qqEItqDd85Y2h8hlqRmhhZj1nqM12d05HKZp+q+S1X1Ix/dE115LbL/SevSF+GYjZ8YNdY9RFI9a2WSKF6f6urhYpmnQxCs2pK3yFh6fB3jdVCH3x2yY3Q7ZucR0bDRNyYrEA3Vmlb7xGeVoYDW7BZOKuYMFDCtIIr524bizg2AHC13QyOsrvsQR7O16NBw/taxEQPXBPhMU8S2qME8d5CHpAz4oeBN9yKTpb7Ww95MuJTX2HfeM36tNer6vHnzQZN7IWkfBBKVUmNb8XOhOiyxau8/9EbGvTYJ5/GnxO+Fpji3y4mYAQ9pf94u018fLOyi6/crBAGyUMYfX2LBQBY1JUf5mceYdd7qMTSjSA3CxR6V1IbFM/UsSiI89sqS78ukeEU46Y/b6JqLnOmM4ZJUB="

            // The stored key text is CBC-decrypted, then Base64-decoded into X.509 key bytes.
            val publicKeySpec = java.security.spec.X509EncodedKeySpec(
                Base64.decodeBase64(xCipher.decryptPayload(licensePublicKey, xCipher.createCbcDecryptCipher(CipherUtils.zeroBytes))))
            val factory = KeyFactory.getInstance("RSA")
            val publicKey = factory.generatePublic(publicKeySpec)

            val decryptCipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding", "BC")
            // The explicit parameter spec sets SHA-256 for both the OAEP digest and MGF1.
            val oaepParams = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
            decryptCipher.init(Cipher.DECRYPT_MODE, publicKey, oaepParams)

            licenseData = xCipher.decryptPayload(encryptedLicenseKey, decryptCipher)
            this.encryptedKey = encryptedLicenseKey

        } else {
            // free license, with dummy values
            this.encryptedKey = ""
            licenseData = "Z01012019LC00000000"
        }

        // The first character picks the type; an unknown character makes !! throw, failing
        // construction.
        licenseType = LicenseType.values().firstOrNull { e -> e.code == licenseData.first() }!!
        issueDate = SimpleDateFormat("ddMMyyyy", Locale.ENGLISH).parse(licenseData.substring(1, 9))!!

        // Layout: type char, eight date chars, code, then a 32-char hex signature if the text
        // reaches 32 chars; the 19-char free text gives code LC00000000 and no signature.
        if (licenseData.length < 32) {
            code = licenseData.substring(9, licenseData.length)
            signature = ""
        } else {
            code = licenseData.substring(9, licenseData.length - 32)
            signature = licenseData.substring(licenseData.length - 32, licenseData.length)
        }
    }

    fun signatureBytes() = if (signature.isNotBlank()) {
        CipherUtils.hexToBytes(signature)
    } else {
        CipherUtils.hexToBytes(fallbackSignature)
    }

    fun hasLicenseCode(): Boolean {
        // This is the code of the free placeholder, so a match means no real license.
        return code != "LC00000000"
    }

    fun isValid(): Boolean {

        // Types missing from the map get zero overdue allowance; an allowance of 1000 ms requires
        // the date to be no earlier than nowDate plus one second.
        val coolOff = Constants.LICENSE_ALLOWED_OVERDUE_TIME_MAP.getOrDefault(licenseType, 0)
        val customerCheck = Date(nowDate.time + coolOff)

        val licenseRevoked = Constants.LICENSE_REVOKED_ORGANIZATIONS.contains(code)
        val validForLicenseType = BuildConfig.VALID_LICENSE_TYPES.contains(licenseType.code)

        return hasLicenseCode() && !issueDate.before(customerCheck) && validForLicenseType && !licenseRevoked
    }

}
