/*
 * Suspending entry point whose only step is resetting the stored certificates for the context.
 */
package app.auth.prompt

import android.content.Context

suspend fun driverPrompt(context: Context) {
    CertificateChains.resetCertificateStorage(context)
}
