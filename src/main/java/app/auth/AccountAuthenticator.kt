/*
 * Registers the app with the AccountManager as an authenticator. getAuthToken builds an
 * AuthenticatorFlow from a new DorroDor evaluator, the caller's package name and a continuation,
 * then waits for the flow to resume with the answer bundle. The companion builds the two answers
 * that are not a token: an intent bundle that sends the framework to the prompt activity, and an
 * error bundle. Feature checks always succeed, and every other account operation is refused by
 * throwing.
 */
package app.auth

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.NativeDriverPromptActivity
import com.alvenor.authenticator.R
import com.alvenor.utils.dorrodor.DorroDor
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

/**
 * Hands out SPNEGO tokens to other apps. getAuthToken blocks its binder thread until the
 * AuthenticatorFlow resumes with a result bundle.
 */
class AccountAuthenticator(val context: Context) : AbstractAccountAuthenticator(context) {

    companion object {
        /**
         * Asks the framework to start the prompt activity, which logs in and answers the response.
         */
        fun authTokenResult(authenticator: AccountAuthenticator, account: Account,
                            response: AccountAuthenticatorResponse, servicePrincipal: String): Bundle {
            // The response travels inside the intent, so the prompt activity can answer the
            // original caller after it logs in; the service principal goes along as the token
            // type.
            val intent = Intent(authenticator.context, NativeDriverPromptActivity::class.java)
            intent.putExtra("accountAuthenticatorResponse", response)
            intent.putExtra("KEY_AUTH_TOKEN_TYPE", servicePrincipal)
            val result = Bundle()
            // When the result holds KEY_INTENT, AccountManager starts this activity instead of
            // returning a token.
            result.putParcelable(AccountManager.KEY_INTENT, intent)
            return result
        }

        fun errorResult(authenticator: AccountAuthenticator, code: Int): Bundle {
            val result = Bundle()
            result.putInt(AccountManager.KEY_ERROR_CODE, code)
            // Every code gets the same message string; only KEY_ERROR_CODE tells the errors apart.
            result.putString(AccountManager.KEY_ERROR_MESSAGE, authenticator.context.getString(R.string.E1))
            return result
        }
    }

    /**
     * runBlocking holds the binder thread while the flow works, and the continuation must be
     * resumed exactly once; a second resume throws IllegalStateException.
     */
    override fun getAuthToken(response: AccountAuthenticatorResponse, account: Account,
                              authTokenType: String, options: Bundle): Bundle = runBlocking {
        // AccountManager puts the calling app's package into options under
        // KEY_ANDROID_PACKAGE_NAME, and an empty string is passed when it is missing; the trailing
        // () starts the flow at once.
        suspendCoroutine { continuation ->
            AuthenticatorFlow(
                DorroDor(context, MainApplication.configuration, MainApplication.authenticatorSource),
                options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME, ""),
                continuation, this@AccountAuthenticator, account, authTokenType, options, response)()
        }
    }

    // browsers ask for the SPNEGO feature before they ask for a token
    override fun hasFeatures(response: AccountAuthenticatorResponse, account: Account,
                             features: Array<String>): Bundle {
        val result = Bundle()
        // Every requested feature is reported as present, whatever features holds.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true)
        return result
    }

    /**
     * A token type's label is the type string itself.
     */
    override fun getAuthTokenLabel(authTokenType: String): String = authTokenType

    // The framework answers ERROR_CODE_UNSUPPORTED_OPERATION for these.
    override fun editProperties(response: AccountAuthenticatorResponse, accountType: String): Bundle =
        throw UnsupportedOperationException()

    override fun addAccount(response: AccountAuthenticatorResponse, accountType: String, authTokenType: String?,
                            requiredFeatures: Array<String>?, options: Bundle): Bundle =
        throw UnsupportedOperationException()

    override fun confirmCredentials(response: AccountAuthenticatorResponse, account: Account, options: Bundle?): Bundle =
        throw UnsupportedOperationException()

    override fun updateCredentials(response: AccountAuthenticatorResponse, account: Account, authTokenType: String?,
                                   options: Bundle?): Bundle =
        throw UnsupportedOperationException()
}
