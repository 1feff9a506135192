/*
 * Cloneable call whose request() returns an OkHttp Response.
 */
package http.client

import okhttp3.Response

interface Call : Cloneable
{
    fun request() : Response
}
