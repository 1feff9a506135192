/*
 * Loads the stored license key from default shared preferences, strips whitespace, and builds a
 * License from it; a key that fails to decode leaves the free default in place.
 */
package app.license

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.config.CipherUtils
import app.license.model.License
import app.license.model.LicenseType
import org.apache.commons.codec.binary.Base64

class LicenseManager(var context: Context) {

    var preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    var licenseKey = preferences.getString("license_key", "") ?: ""
    var license: License = License()

    val type: LicenseType get() = license.licenseType
    // no key set, or the set key decoded
    val isValid: Boolean get() = licenseKey.isEmpty() || license.hasLicenseCode()
    // the free type, or a licence in force
    val isActive: Boolean get() = type == LicenseType.ANDROID_AUTHENTICATOR_FREE || license.isValid()

    init {
        // sanitise secret
        licenseKey = licenseKey
            .replace(" ", "")
            .replace("\n", "")
            .trim()

        // Must be set before License is constructed, because License uses these bytes to decrypt
        // its embedded public key.
        CipherUtils.zeroBytes = Base64.decodeBase64("dw1mgXtSF17hcmdKJVAGQb8G+xmaC5tb4EA3/YnDvtU=")

        // On any failure license keeps the free default.
        try {
            license = License(licenseKey)
        } catch (ex: Exception) {
            // ignore
        }
    }
}
