/*
 * Receives a login token after service authentication, ignores it, and resumes the starter's flow
 * with a token result.
 */
package app.auth

import kotlin.coroutines.resume

class LoginResultHandler(val starter: AuthenticationStarter) : (String) -> Unit {

    override fun invoke(loginToken: String) {
        starter.flow.resultCallback.resume(AccountAuthenticator.authTokenResult(starter.flow.authenticator, starter.flow.account, starter.flow.response,
                starter.flow.servicePrincipal))
    }
}
