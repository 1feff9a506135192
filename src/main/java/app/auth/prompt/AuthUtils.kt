/*
 * Connects the native Kerberos driver to Android account callers. getAuthToken takes a Base64
 * token and a context string from a Bundle, runs one negotiation, and returns the Base64 reply, an
 * optional signing key and a status code in a new Bundle. loginWithRetry logs in natively and
 * stores the expiry timestamps. On success it records the username and, if enabled, the encrypted
 * password, and some error codes make it call itself again. When is_pkinit_enabled is on,
 * KinitCoroutine runs before each attempt and driverPrompt runs after it, and both methods use the
 * shared application configuration.
 */
package app.auth.prompt

import android.content.Context
import android.os.Bundle
import android.util.Base64
import app.config.CipherUtils
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.NativeDriver
import kotlinx.coroutines.runBlocking
import org.ietf.jgss.GSSException
import kotlin.math.abs

class AuthUtils {

    companion object {

        /**
         * A getter, so each use reads MainApplication.configuration again instead of keeping a
         * copy.
         */
        private val settings get() = MainApplication.configuration
        // Absolute error codes after which the login is retried
        private val retryErrorCodes = intArrayOf(1765328323)

        fun getAuthToken(authTokenType: String, bundle: Bundle): Bundle {
            val dataResult = Bundle()
            dataResult.putString("authAccount", "Alvenor")
            dataResult.putString("accountType", "ch.papers.alvenor")
            // Stays 0 on success; only the GSSException path replaces the whole bundle, with
            // status 3.
            dataResult.putInt("spnegoResult", 0)
            try {
                val incomingAuthToken = bundle.getString("incomingAuthToken", "")
                val spnegoContext = bundle.getString("spnegoContext", "")

                // A blank or missing incoming token is passed on as an empty array rather than
                // decoded.
                val incomingTokenBytesKRB5: ByteArray = if (incomingAuthToken.isBlank())  ByteArray(0)
                        else Base64.decode(incomingAuthToken, Base64.NO_WRAP)

                val negotiate = NativeDriver.negotiate(authTokenType, incomingTokenBytesKRB5, spnegoContext)
                val authToken = negotiate.negotiateToken
                authToken.let {
                    val signingKey = negotiate.signingKey
                    // The signingKey entry is left out entirely when the driver returns an empty
                    // key.
                    if (signingKey.isNotEmpty()) {
                        dataResult.putString("signingKey", Base64.encodeToString(signingKey, Base64.NO_WRAP))
                    }
                    dataResult.putString("authtoken", Base64.encodeToString(it, Base64.NO_WRAP))
                }

            } catch (kerberosError: GSSException) {
                // The error bundle is new, so it holds only status 3 and no account name or type;
                // exceptions other than GSSException are not caught here.
                val errorResult = Bundle()
                errorResult.putInt("spnegoResult", 3)
                return errorResult
            }
            return dataResult
        }

        fun loginWithRetry(context: Context, promptFactory: PromptResponder, username: String, retry: Int = 0, maxRetries: Int = 2): Int {
            var result = -1
            val application = context.applicationContext as MainApplication
            try {
                if (settings.readBoolean("is_pkinit_enabled", true)) {
                    runBlocking {
                        KinitCoroutine(context, application)(this)
                    }
                }

                result = NativeDriver.login(username,
                    promptFactory
                )
                // Both expiry timestamps are stored after every attempt, whether the login
                // succeeded or failed.
                settings.writeInt(
                    "ACCOUNT_EXPIRATION_TIMESTAMP_KEY",
                    NativeDriver.accountExpirationTimestamp()
                )
                settings.writeInt(
                    "PASSWORD_EXPIRATION_TIMESTAMP_KEY",
                    NativeDriver.passwordExpirationTimestamp()
                )

                if (result != 0) {
                    // The recursive call uses the default maxRetries. Starting from retry 0, a
                    // matching error leads to calls with retry 1, 2 and 3, so there are at most
                    // four attempts, each with its own kinit step and finally block.
                    if (abs(result) in retryErrorCodes && retry <= maxRetries) {
                        result = loginWithRetry(context, promptFactory, username, retry + 1)
                    }
                } else {
                    // The password is kept only on success, and only when remembering is enabled
                    // and the responder holds a non-blank answer.
                    if (settings.readBoolean("is_remember_password", false)
                        && promptFactory.response.isNotBlank()
                    ) {
                        settings.writeString("REMEMBERED_PASSWORD_CACHE",
                            CipherUtils.encryptPayload(
                                promptFactory.response,
                                CipherUtils.createEncryptCipher()
                            )
                        )
                    }
                    settings.writeString("logged_in_username", username)
                }
            } catch (exception: Exception) {
                // Any exception gives -1, the same value result holds before NativeDriver.login
                // returns.
                result = -1
                exception.message.toString()
            } finally {
                // Runs whether the attempt succeeded, failed or threw.
                if (settings.readBoolean("is_pkinit_enabled", true)) {
                    runBlocking {
                        driverPrompt(context)
                    }
                }
            }

            return result
        }
    }
}
