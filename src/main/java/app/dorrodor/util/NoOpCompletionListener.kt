package app.dorrodor.util

/**
 * Completion callback that does nothing; the Void argument may be null.
 */
object NoOpCompletionListener : u.c.a.a.k.b<Void> {
    override fun a(p0: Void?) {}
}
