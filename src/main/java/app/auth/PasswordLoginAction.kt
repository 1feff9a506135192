/*
 * Logs in with the remembered password before service authentication. The
 * REMEMBERED_PASSWORD_CACHE value is passed through CipherUtils.decryptPayload and fed to
 * loginWithRetry via a fixed prompt responder. A result of 0 then runs onSuccess.
 */
package app.auth

import app.auth.prompt.AuthUtils
import app.auth.prompt.FixedPromptResponder
import app.config.CipherUtils
import ch.papers.alvenor.MainApplication
import kotlin.coroutines.resume

class PasswordLoginAction(val flow: AuthenticatorFlow, val principal: String, val onSuccess : () -> Unit) : () -> Unit {
    override fun invoke() {
        val loginResult = AuthUtils.loginWithRetry(
                flow.authenticator.context,
                FixedPromptResponder(CipherUtils.decryptPayload(MainApplication.configuration.readString(
                        "REMEMBERED_PASSWORD_CACHE"), CipherUtils.createDecryptCipher())),
                principal)
        // Only 0 counts as success; any other code resumes the flow without running onSuccess.
        if (loginResult == 0) {
            onSuccess()
        } else {
            flow.resultCallback.resume(AccountAuthenticator.authTokenResult(flow.authenticator, flow.account, flow.response,
                    flow.servicePrincipal))
        }
    }
}
