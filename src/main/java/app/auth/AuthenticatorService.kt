/*
 * Each bind creates a new AccountAuthenticator and hands its binder to the account manager.
 */
package app.auth

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Bound by the account manager for the app's account type.
 */
class AuthenticatorService : Service() {

    override fun onBind(intent: Intent): IBinder = AccountAuthenticator(this).iBinder
}
