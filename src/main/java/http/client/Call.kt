package http.client

/**
 * Despite the method name, request() yields the Response.
 */
interface Call : Cloneable
{
    fun request() : Response
}
