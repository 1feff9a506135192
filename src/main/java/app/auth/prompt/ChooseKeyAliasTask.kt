/*
 * Asks the user to pick a client certificate alias in the system KeyChain chooser and completes
 * the given continuation from the chooser's callback. When an alias is chosen, its chain is
 * exported with CertificateChains.exportCertificateChain and the continuation resumes with the
 * alias. When no alias is chosen, the "is_allow_password_fallback_when_missing_certificate"
 * setting decides whether password login is offered or the request fails.
 */
package app.auth.prompt

import android.app.Activity
import android.content.Context
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import com.google.android.material.snackbar.Snackbar
import com.alvenor.authenticator.R
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * context must be an Activity for the chooser and an AppCompatActivity on the no-alias paths, or
 * the casts throw ClassCastException.
 */
class ChooseKeyAliasTask(
    private val continuation: Continuation<String>,
    private val context: Context,
    private val initialAlias: String?,
) : Runnable{
    override fun run() {
        // No key type, issuer, host or port filter is given; initialAlias only preselects an
        // entry.
        KeyChain.choosePrivateKeyAlias(
            context as Activity,
            object : KeyChainAliasCallback {
                override fun alias(alias: String?) = runBlocking {
                    if (alias == null) {
                        if (
                            MainApplication.configuration.readBoolean(
                                "is_allow_password_fallback_when_missing_certificate",
                                false,
                            )
                        ) {
                            // The indefinite Snackbar keeps the continuation suspended until its
                            // action is tapped. The action turns off is_pkinit_enabled, refreshes
                            // KerberosConfig and resumes with an empty string in place of an
                            // alias.
                            Snackbar
                                .make(
                                    (context as AppCompatActivity).findViewById<View>(android.R.id.content),
                                    R.string.certificate_not_found,
                                    Snackbar.LENGTH_INDEFINITE
                                )
                                .setAction(
                                    context.getString(R.string.try_with_password)
                                ) {
                                    MainApplication.configuration.writeBoolean(
                                        "is_pkinit_enabled",
                                        false,
                                        true,
                                    )
                                    KerberosConfig.refresh()
                                    continuation.resume("")
                                }
                                .show()
                        } else { 
                            (context as AppCompatActivity).runOnUiThread {
                                Toast.makeText(
                                    context,
                                    R.string.certificate_not_found,
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                            // The exception carries the same message as the Toast, so the caller
                            // can show or log it.
                            continuation.resumeWithException(
                                Exception(
                                    context.getString(R.string.certificate_not_found)
                                )
                            )
                        }
                    } else {
                        // runBlocking lets the suspending export run inside this plain callback,
                        // and the continuation resumes with the alias the export returns.
                        continuation.resume(
                            CertificateChains.exportCertificateChain(context, alias)
                        )
                    }
                }
            },
            null,
            null,
            null,
            -1,
            initialAlias,
        )

    }


}
