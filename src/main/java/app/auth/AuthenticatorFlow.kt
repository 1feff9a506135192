/*
 * Decides how an account authenticator token request proceeds, and ends each path by resuming
 * resultCallback with a Bundle. Invoking it reads a username. With none, it answers at once. With
 * a username and native credentials present, it runs AuthenticationStarter. Otherwise it first
 * evaluates an initial-authentication step whose password action chains into AuthenticationStarter
 * on success. The handler classes keep a reference to this object and resume its resultCallback.
 */
package app.auth

import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.os.Bundle
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.NativeDriver
import com.alvenor.utils.dorrodor.DorroDor
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class AuthenticatorFlow(
        val access: DorroDor,
        val serviceName: String,
        val resultCallback: Continuation<Bundle>,
        val authenticator: AccountAuthenticator,
        val account: Account,
        val servicePrincipal: String,
        val options: Bundle,
        val response: AccountAuthenticatorResponse
) : () -> Unit {


    override fun invoke() {
        // logged_in_username takes precedence; the plain username setting is only the fallback
        // passed to readString.
        var username = MainApplication.configuration.readString("logged_in_username",
        MainApplication.configuration.readString("username"))
        val runAuthentication = AuthenticationStarter(this);

        if (!username.isBlank()) {
            // Stored native credentials let the flow skip the initial password step.
            if (NativeDriver.credentialCount() > 0) {
                runAuthentication()
            } else {
                access.evaluate("AUTHENTICATOR_INITIAL_AUTHENTICATION",  servicePrincipal, serviceName, 
                    PasswordLoginAction(this, username, runAuthentication),
                    FailureAction(this),
                    ErrorResultHandler(this))
            }
        } else {
            // A blank username means no authentication is attempted, and the caller gets the token
            // result directly.
            resultCallback.resume(AccountAuthenticator.authTokenResult(authenticator, account, response,
                    servicePrincipal))
        }

    }
}
