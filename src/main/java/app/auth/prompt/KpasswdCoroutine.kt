package app.auth.prompt

import android.content.Context
import ch.papers.alvenor.MainApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Runs the certificate storage reset and the client certificate restore as child coroutines of the
 * caller's scope.
 */
class KpasswdCoroutine(private val context: Context, private val application: MainApplication) {

    suspend fun CoroutineScope.execute() {
        val resetCertificatesAsyncDescriptor = async {
            CertificateChains.resetCertificateStorage(context)
        }
        val resetPkinitDescriptor = async {
            CertificateChains.restoreClientCertificates(context)
        }
        // Both tasks are already started before either await, so they run concurrently. No order
        // between them is guaranteed, and awaiting rethrows a task's failure.
        resetCertificatesAsyncDescriptor.await()
        resetPkinitDescriptor.await()
    }

}
