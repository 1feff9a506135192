/*
 * Runs a dialog-style activity that gets a username, starts a native login, password change or
 * token request for it, and reports the outcome to the caller. onCreate either uses the stored
 * username at once or shows a prompt whose OK button feeds UsernameCallback. UsernameCallback then
 * hands off to a background PromptSubmitTask or to startKAction. Failures go through
 * informAboutErrorAndFinish, which toasts, answers the AccountAuthenticatorResponse with a
 * cancelled result and finishes. Open dialogs are kept in openDialogs so onStop can cancel them.
 */
package ch.papers.alvenor.utils

import android.accounts.AccountAuthenticatorResponse
import android.app.Dialog
import android.content.DialogInterface.OnCancelListener
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.config.CipherUtils
import app.license.model.LicenseType
import app.auth.prompt.ActivityFinishAction
import app.auth.prompt.AuthUtils
import app.auth.prompt.CancelPromptClickListener
import app.auth.prompt.CancelUsernamePromptListener
import app.auth.prompt.FinishLoginRunnable
import app.auth.prompt.KinitCoroutine
import app.auth.prompt.KpasswdCoroutine
import app.auth.prompt.NativeDriverPromptFactory
import app.auth.prompt.PromptResponder
import app.auth.prompt.PromptRouter
import app.auth.prompt.PromptSubmitTask
import app.auth.prompt.DorroDorEvaluator
import app.auth.prompt.ToastAndFinishTask
import app.auth.prompt.UsernameClickListener
import ch.papers.alvenor.MainApplication
import com.alvenor.authenticator.R
import com.alvenor.utils.dorrodor.DorroDor
import kotlin.math.absoluteValue
import kotlinx.coroutines.runBlocking

class NativeDriverPromptActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any username callback runs, so kinit and kpasswd can rely on it
     * being set.
     */
    private lateinit var promptFactory: PromptResponder
    /**
     * Stays null when the launching intent carries no response extra; every use goes through a
     * safe call, so results are then only given through setResult.
     */
    internal var accountAuthenticatorResponse: AccountAuthenticatorResponse? = null
    internal var lastUsedPassword: String? = null
    /**
     * Only the username prompt is added here; entries are never removed, so onStop may cancel a
     * dialog that is already dismissed.
     */
    internal val openDialogs: MutableList<Dialog> = mutableListOf()
    internal lateinit var dorroDor: DorroDor

    /**
     * Safe to call from any thread, because all of its work is posted to the UI thread; the bundle
     * carries errorCode under "spnegoResult" so the caller can tell failure kinds apart.
     */
    fun informAboutErrorAndFinish(
        errorMessage: String,
        errorCode: Int = 1,
    ) {
        runOnUiThread {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
            val bundle = Bundle()
            bundle.putInt("spnegoResult", errorCode)
            accountAuthenticatorResponse?.onResult(bundle)
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Blocks while AuthUtils.loginWithRetry runs; 0 means success, and any other value is mapped
     * to a string resource and an error code.
     */
    fun kinit(username: String, successCallback: () -> Unit = ActivityFinishAction(this@NativeDriverPromptActivity)) {
        val ret = AuthUtils.loginWithRetry(this, promptFactory, username)

        if (ret == 0) {
            successCallback()
        } else {
            // The native result may be negative, so only its magnitude is used: ret -5 gives
            // errorCode 5 and looks up the string resource "E5", falling back to R.string.E1 when
            // no such resource exists.
            val errorCode = ret.absoluteValue

            val errorMessageKey = "E$errorCode"
            val errorMessageResId = resources.getIdentifier(errorMessageKey, "string", packageName)
            val stringIdForErrorCode = if (errorMessageResId > 0) errorMessageResId else R.string.E1
            val errorMessage = getString(stringIdForErrorCode)
            // The response first gets onError here, then onResult again inside
            // informAboutErrorAndFinish with the same code.
            accountAuthenticatorResponse?.onError(errorCode, errorMessage)
            runOnUiThread {
                when (errorCode.toLong()) {
                    // the password prompt was interrupted by the user
                    1765328174L -> {
                        informAboutErrorAndFinish(getString(R.string.user_canceled))
                    }

                    // the credentials were rejected: forget the remembered password
                    1765328360L, 1765328353L -> {
                        // Overwrites the cached entry with a freshly encrypted empty payload, so a
                        // rejected password is not offered again.
                        val encryptedEmptyPassword = CipherUtils.encryptPayload("", CipherUtils.createEncryptCipher())
                        MainApplication.configuration.writeString("REMEMBERED_PASSWORD_CACHE", encryptedEmptyPassword)
                        informAboutErrorAndFinish(errorMessage)
                    }

                    else -> {
                        informAboutErrorAndFinish(errorMessage)
                    }
                }
            }
        }
    }

    /**
     * A class rather than a lambda, so PromptSubmitTask can receive the callback together with its
     * activity.
     */
    class UsernameCallback(internal val activity: NativeDriverPromptActivity) : Function1<String, Unit> {
        override fun invoke(username: String) {
            val shouldUsePkinit = MainApplication.configuration.readBoolean("is_pkinit_enabled", false)

            // With the flag on, the work runs on a new thread; otherwise startKAction runs on the
            // caller's thread, which is the main thread when onCreate invokes this directly.
            if (shouldUsePkinit) {
                val task = PromptSubmitTask(this, username)
                val thread = Thread(task)
                thread.start()
            } else {
                activity.startKAction(username)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before any callback, since wrapActionInDorroDor's evaluator is built against
        // this activity.
        dorroDor = DorroDor(this, MainApplication.configuration, MainApplication.authenticatorSource)

        setContentView(R.layout.progress_dialog)

        this.setFinishOnTouchOutside(false)

        promptFactory = NativeDriverPromptFactory(this)

        if (intent.hasExtra("accountAuthenticatorResponse")) {
            accountAuthenticatorResponse = intent.extras?.getParcelable<AccountAuthenticatorResponse>("accountAuthenticatorResponse")
        }

        val usernamePromptCallback = UsernameCallback(this)
        val isAlwaysPromptUsername = MainApplication.configuration.readBoolean("is_always_prompt_username", false)
        val username = MainApplication.configuration.readString("username", "")

        // The prompt is skipped for the free license even when the stored username is blank;
        // otherwise a stored non-blank name is used unless always-prompt is on.
        if (MainApplication.license.type == LicenseType.ANDROID_AUTHENTICATOR_FREE || (!isAlwaysPromptUsername && !username.isNullOrBlank())) {
            usernamePromptCallback.invoke(username)
        } else {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            val promptView: View = layoutInflater.inflate(R.layout.user_prompt_dialog, null)

            builder.setView(promptView)

            val onOkClickListener =
                UsernameClickListener(promptView, usernamePromptCallback)

            builder.setPositiveButton(R.string.ok, onOkClickListener)

            val onClickListener =
                CancelPromptClickListener

            builder.setNegativeButton(R.string.cancel, onClickListener)

            val cancelListener: OnCancelListener = CancelUsernamePromptListener(this)
            builder.setOnCancelListener(cancelListener)

            builder.setTitle(R.string.app_name)

            // Avoids showing a dialog on an activity that is already finishing.
            if (!isFinishing) {
                val dialog: Dialog = builder.create()
                openDialogs += dialog
                dialog.show()
            }
        }
    }

    /**
     * Cancelling fires CancelUsernamePromptListener, so leaving the activity while the prompt is
     * open is handled like a user cancel; a failing cancel is logged and the loop goes on.
     */
    override fun onStop() {
        super.onStop()
        if (!isFinishing) {
            openDialogs.forEach {
                try {
                    it.cancel()
                } catch (ez: Exception) {
                    Log.e("ch.papers.alvenor", ez.message.toString())
                }
            }
        }
    }

    fun requestServiceToken(username: String) {
        // A missing extra becomes an empty token type, and missing extras become an empty bundle.
        val authTokenType = intent.getStringExtra("KEY_AUTH_TOKEN_TYPE") ?: ""

        val intentExtras = intent.extras ?: Bundle()
        val token = AuthUtils.getAuthToken(authTokenType, intentExtras)

        if (token.getInt("spnegoResult") == 0) {
            runOnUiThread(FinishLoginRunnable(this, token))
        } else {
            // Any nonzero "spnegoResult" is reported as code 3, whatever the token request
            // returned.
            informAboutErrorAndFinish("permission denied", 3)
        }
    }

    fun startKAction(username: String) {
        KerberosConfig.runWithConfig(PromptRouter(this, username))
    }

    /**
     * Does not run action; it returns an evaluator that the caller invokes later with the event
     * name and token type.
     */
    fun wrapActionInDorroDor(action: () -> Unit, dorroDorEvent: String): () -> Unit {
        val authTokenType = intent.getStringExtra("KEY_AUTH_TOKEN_TYPE") ?: ""
        return DorroDorEvaluator(this, dorroDorEvent, authTokenType, action)
    }

    fun kpasswd(username: String) {
        val responder = this.promptFactory
        val app = applicationContext as MainApplication

        var ret: Int
        try {
            // Unlike UsernameCallback, this read defaults to true when the flag is unset.
            if (MainApplication.configuration.readBoolean("is_pkinit_enabled", true)) {
                runBlocking { KinitCoroutine(this@NativeDriverPromptActivity, app)(this) }
            }
            ret = NativeDriver.changePassword(username, responder)
        } finally {
            if (MainApplication.configuration.readBoolean("is_pkinit_enabled", true)) {
                runBlocking { with(KpasswdCoroutine(this@NativeDriverPromptActivity, app)) { execute() } }
            }
        }

        // Any nonzero return is shown only as the generic change-failed message with code 1.
        if (ret != 0) {
            val errorMessage = getString(R.string.could_not_change_password)
            informAboutErrorAndFinish(errorMessage, 1)
        } else {
            val toastAndFinishTask = ToastAndFinishTask(
                this, getString(R.string.password_change_successful), ret
            )
            runOnUiThread(toastAndFinishTask)
        }
    }
}
