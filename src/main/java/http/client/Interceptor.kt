/*
 * Maps a response and an optional route to a follow-up request; NONE always returns null.
 */
package http.client

import okhttp3.Request
import okhttp3.Response

interface Interceptor
{
    fun intercept(route : Route?, response : Response) : Request?

    companion object
    {
        @JvmField
        val NONE : Interceptor = NoopInterceptor()
    }
}
