/*
 * Shared success listener for Void tasks that ignores the result.
 */
package app.dorrodor.util

object NoOpResultListener : com.google.android.gms.tasks.OnSuccessListener<Void> {
    override fun onSuccess(p0: Void?) {}
}
