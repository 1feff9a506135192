package app.dorrodor.util

import java.lang.Exception

/**
 * Failure callback; the exception is consumed here and never propagates further.
 */
object ErrorLogger: u.c.a.a.k.a_2 {
    override fun a(exception: Exception) {
        exception.localizedMessage
    }
}
