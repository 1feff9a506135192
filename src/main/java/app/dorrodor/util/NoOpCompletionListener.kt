package app.dorrodor.util

/**
 * Completion callback that does nothing with the finished task.
 */
object NoOpCompletionListener : com.google.android.gms.tasks.OnCompleteListener<Void> {
    override fun onComplete(p0: com.google.android.gms.tasks.Task<Void>) {}
}
