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
        // The reset is awaited before the restore starts, so the restore never meets a wipe in
        // progress. Awaiting rethrows a task's failure.
        resetCertificatesAsyncDescriptor.await()
        val resetPkinitDescriptor = async {
            CertificateChains.restoreClientCertificates(context)
        }
        resetPkinitDescriptor.await()
    }

}
