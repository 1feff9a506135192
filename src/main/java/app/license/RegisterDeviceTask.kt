/*
 * Reports the device and its license to a registration server at most once a day. run checks for a
 * real license code and compares now with the stored next-contact time. It then POSTs a JSON body
 * with the app version, OS release, Android ID, package name and the still-encrypted key. Only a
 * response echoing the ID, version and package name pushes the next-contact time a day ahead.
 */
package app.license

import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.Date
import javax.net.ssl.HttpsURLConnection

class RegisterDeviceTask(val manager: LicenseManager, val appVersion: String) : Runnable {

    override fun run() {

        if (!manager.license.hasLicenseCode()) {
            return // without a license code there is nothing to register
        }

        // A missing preference reads as 0, the epoch, so the first run always contacts the server.
        val nextContact = Date(manager.preferences.getLong("license_next_contact", 0))

        if (Date().after(nextContact)) {

            val androidId = Settings.Secure.getString(manager.context.contentResolver, Settings.Secure.ANDROID_ID)
            val versionRelease = Build.VERSION.RELEASE
            val packageName = manager.context.packageName
            val encryptedKey = manager.license.encryptedKey

            var registerDeviceUrl = manager.preferences.getString("license_server", "https://license.vendor.example/licensing/v2/register_device")
            // An empty stored server value also falls back to the default endpoint.
            if (registerDeviceUrl.isNullOrEmpty()) {
                registerDeviceUrl = "https://license.vendor.example/licensing/v2/register_device"
            }

            val requestUrl = URL(registerDeviceUrl)
            val urlConnection = requestUrl.openConnection() as HttpsURLConnection

            try {
                urlConnection.setRequestProperty("Content-Type", "application/json")
                urlConnection.requestMethod = "POST"
                urlConnection.connectTimeout = 10000

                val postData = "{" +
                        "\"alvenor_version\": \"$appVersion\"," +
                        "\"os_version\":\"$versionRelease\"," +
                        "\"hardware_identifier\": \"$androidId\"," +
                        "\"package_name\": \"$packageName\"," +
                        "\"licensing_key\": \"$encryptedKey\"" +
                        "}"

                DataOutputStream(urlConnection.outputStream).use { wr ->
                    wr.write(postData.toByteArray(Charsets.UTF_8))
                    wr.flush()
                }

                val output = StringBuilder()
                BufferedReader(InputStreamReader(urlConnection.inputStream)).use { br ->
                    br.lines().forEach { line -> output.append(line) }
                }

                // Any other response, or an exception, leaves the next-contact time unchanged, so
                // the next run tries again.
                if (output.contains(androidId) && output.contains(appVersion) && output.contains(packageName)) {

                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits in an Int before being
                    // added to the Long time.
                    val nextContactTime = Date().time + 24 * 60 * 60 * 1000
                    manager.preferences.edit().putLong("license_next_contact", nextContactTime).apply()

                    val message = "License registration successful, next contact is " + Date(nextContactTime)

                }

            } catch (ex: Exception) {
                ex.message
            } finally {
                // Runs whether the request succeeded or threw.
                urlConnection.disconnect()
            }
        } else {
            val message = "License registerDevice skipped, next update will happen on $nextContact"
        }
    }
}
