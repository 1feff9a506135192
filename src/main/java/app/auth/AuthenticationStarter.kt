/*
 * Runs the service authentication step through the flow's access object, wiring two indexed
 * callbacks and a login result handler.
 */
package app.auth

class AuthenticationStarter(val flow: AuthenticatorFlow) : () -> Unit {

    override fun invoke() {
         flow.access.evaluate("AUTHENTICATOR_SERVICE_AUTHENTICATION",  flow.servicePrincipal, flow.serviceName,
                AuthenticatorCallback(0, this),
                AuthenticatorCallback(1, this),
                LoginResultHandler(this))
    }
}
