/*
 * Response body that hands back the source, content type and length fixed at construction. It
 * reads and buffers nothing itself, so every call to source() returns the same stream.
 */
package http.client

import okhttp3.MediaType
import okhttp3.ResponseBody

class RealResponseBody : ResponseBody
{
    internal val `source` : okio.BufferedSource
    internal val `contentType` : MediaType?
    internal val `length` : Long

    constructor(source : okio.BufferedSource, contentType : MediaType?, length : Long) : super()
    {
        this.`source` = source
        this.`contentType` = contentType
        this.`length` = length
    }

    // Returns the stored length unchanged; under ResponseBody's contract, -1 means unknown.
    override fun contentLength() : Long
    {
        return `length`
    }

    override fun contentType() : MediaType?
    {
        return `contentType`
    }

    override fun source() : okio.BufferedSource
    {
        return `source`
    }
}
