/*
 * Ignores the error text and resumes the flow with the same token result used on success.
 */
package app.auth

import kotlin.coroutines.resume

class ErrorResultHandler(val flow: AuthenticatorFlow) : (String) -> Unit {

	override fun invoke(error: String) {
		flow.resultCallback.resume(AccountAuthenticator.authTokenResult(flow.authenticator, flow.account,
                flow.response, flow.servicePrincipal))
	}
}
