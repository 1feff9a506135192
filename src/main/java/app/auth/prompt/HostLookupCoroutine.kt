package app.auth.prompt

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes [continuation] with the certificate chain exported for [host]; a null host is treated as empty.
 */
internal suspend fun hostLookup(continuation: Continuation<String>, context: Context, host: String?) {
    // Resumed exactly once. If the export throws, the continuation is never resumed.
    continuation.resume(CertificateChains.exportCertificateChain(context, host ?: ""))
}
