package app.dorrodor.util

/**
 * Result callback that does nothing; the Void argument may be null.
 */
object NoOpResultListener : u.c.a.a.k.b<Void> {
    override fun a(p0: Void?) {}
}
