/*
 * Singleton OnSuccessListener<Void> whose callback does nothing with the result.
 */
package app.dorrodor.util

object NoOpSuccessListener: com.google.android.gms.tasks.OnSuccessListener<Void> {
    override fun onSuccess(p0: Void?) {}
}
