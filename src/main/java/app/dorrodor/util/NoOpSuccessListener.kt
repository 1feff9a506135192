package app.dorrodor.util

/**
 * Success callback that ignores its result; the Void argument may be null.
 */
object NoOpSuccessListener: u.c.a.a.k.b<Void> {
    override fun a(p0: Void?) {}
}
