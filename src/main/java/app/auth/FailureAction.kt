/*
 * Ends the flow with an error result carrying AccountManager's invalid-response code.
 */
package app.auth

import android.accounts.AccountManager
import kotlin.coroutines.resume

class FailureAction(val flow: AuthenticatorFlow) : () -> Unit {
	override fun invoke() {
		flow.resultCallback.resume(AccountAuthenticator.errorResult(flow.authenticator,
				AccountManager.ERROR_CODE_INVALID_RESPONSE))
	}
}
