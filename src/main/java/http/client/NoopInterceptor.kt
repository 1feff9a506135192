/*
 * Interceptor that ignores its route and response and always answers with no request.
 */
package http.client

import okhttp3.Request
import okhttp3.Response

internal class NoopInterceptor : Interceptor
{
    override fun intercept(route : Route?, response : Response) : Request?
    {
        return null
    }
}
