/*
 * Reports every failed attestation request as RESPONSE_FAILED to the callback, whatever exception
 * arrives.
 */
package app.config

import com.google.android.gms.tasks.OnFailureListener

internal class AttestationErrorListener(
    private val callback: (SafetynetHelper.Genuity) -> Unit
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        val responseFailed = SafetynetHelper.Genuity.RESPONSE_FAILED
        callback(responseFailed);
    }
}
