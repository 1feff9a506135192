package http.client

internal class NoopInterceptor : Interceptor
{
    override fun intercept(route : Route?, response : Response) : Request?
    {
        // Returns null for every route and response, so no follow-up request is ever produced.
        return null
    }
}
