/*
 * Obtains the client certificate chain for PKINIT and then refreshes state derived from it,
 * running as a suspending function in the scope it is given. The first async step resolves a
 * KeyChain alias. If the configured alias already yields a private key, the continuation goes to
 * hostLookup. Otherwise a ChooseKeyAliasTask is posted to the UI thread, which requires the
 * context to be an AppCompatActivity. The chain for the resolved alias, plus any CA certificates
 * from the configuration, is written as PEM into secure storage, and the alias is saved. Only
 * after that step completes do restoreClientCertificates and updatePreauthState run concurrently.
 */
package app.auth.prompt

import android.content.Context
import android.security.KeyChain
import androidx.appcompat.app.AppCompatActivity
import app.config.SecureStorage
import ch.papers.alvenor.MainApplication
import com.alvenor.utils.UIContextRequiredException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.security.PrivateKey
import java.security.cert.X509Certificate
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class KinitCoroutine(private val context: Context, private val application: MainApplication): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Resolves to 1 when the chain was stored and to -1 when anything in the storing step
        // threw.
        val extractClientCertificateAsyncDescriptor: Deferred<Int> = scope.async {
            val configuredAlias =  MainApplication.configuration.readString("pkinit_certificate_alias")
            val alias = suspendCoroutine<String> { continuation ->
                // first do a no-user-prompt attempt
                var key: PrivateKey? = null;
                try {
                    // When no alias is configured, an empty alias is tried instead. Any exception
                    // leaves key null, which sends the flow to the user prompt.
                    key = KeyChain.getPrivateKey(context, configuredAlias ?: "")
                } catch (e: Exception) {
                    e.message.toString()
                }
                if (key != null) {
                    runBlocking { hostLookup(continuation, context, configuredAlias) }
                } else {
                    // otherwise prompt the user on the ui thread
                    if(context is AppCompatActivity) {
                        context.runOnUiThread(ChooseKeyAliasTask(continuation, context, configuredAlias))
                    } else {
                        // This is thrown from within the async block, so it surfaces when the
                        // Deferred is awaited below.
                        throw UIContextRequiredException();
                    }
                }
            }
            suspendCoroutine<Int> { continuation ->
                try {
                    val chain: ArrayList<X509Certificate> = ArrayList()
                    // If the alias has no chain, the !! throws here, and the outer catch resumes
                    // with -1.
                    chain.addAll(KeyChain.getCertificateChain(context, alias)!!)

                    // add ca from config if available to the chain
                    try {
                        val ca = MainApplication.configuration.readString("ca")
                        chain.addAll(CertificateChains.parseCertificateChain(ca))
                    } catch(_: Throwable) {
                        // ignore error, no ca set
                    }

                    // store everything in secure storage
                    val secureStorage = SecureStorage(context, "certStorage")
                    var i = 0
                    // The first certificate is the user certificate and the rest are numbered from
                    // 1. For example, a three-certificate chain gives client.crt, chain_1.crt and
                    // chain_2.crt, with a counter of 3.
                    for (cert in chain) {
                        if(i==0) {
                            // user cert
                            secureStorage.writeString("client.crt", CertificateChains.encodeCertificatePem(cert))
                        } else {
                            secureStorage.writeString("chain_$i.crt", CertificateChains.encodeCertificatePem(cert))
                        }
                        i++;
                    }
                    secureStorage.writeString("certChainCounter", "$i")

                    // remember the chosen alias
                    MainApplication.configuration.writeString("pkinit_certificate_alias", alias)

                    continuation.resume(1)
                } catch (e: Throwable) {
                    continuation.resume(-1)
                }
            }
        }
        // Awaiting here makes sure the storing step has finished before the two follow-up tasks
        // start.
        extractClientCertificateAsyncDescriptor.await()

        val extractCertAsyncDescriptor: Deferred<Unit> = scope.async {
            CertificateChains.restoreClientCertificates(context)
        }
        val extractPkinitDescriptor: Deferred<Unit> = scope.async {
            CertificateChains.updatePreauthState(application)
        }

        extractCertAsyncDescriptor.await()
        extractPkinitDescriptor.await()
    }
}
