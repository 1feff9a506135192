/*
 * Ends an AuthenticationStarter's flow according to the chosen button: it either resumes the
 * waiting getAuthToken with a token bundle or runs FailureAction.
 */
package app.auth

import app.auth.prompt.AuthUtils
import kotlin.coroutines.resume

class AuthenticatorCallback(val index: Int, val starter: AuthenticationStarter) : () -> Unit {

    /**
     * 0: service authentication approved, the flow resumes with the SPNEGO token. 1: denied.
     */
    override fun invoke() {
        val flow = starter.flow
        when (index) {
            0 -> flow.resultCallback.resume(AuthUtils.getAuthToken(flow.servicePrincipal, flow.options))
            1 -> FailureAction(flow)()
        }
    }
}
