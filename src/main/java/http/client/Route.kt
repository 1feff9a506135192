/*
 * Identifies a connection path by its address, proxy and resolved socket address. Equality and
 * hashing use all three fields, while toString shows only the socket address.
 */
package http.client

import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Address

class Route
(
    internal val `address` : Address,
    internal val `proxy` : Proxy,
    internal val `socketAddress` : InetSocketAddress
)
{
    // True only for a TLS address reached through an HTTP proxy, which needs a CONNECT tunnel.
    // Direct and SOCKS routes return false.
    fun requiresTunnel() : Boolean
    {
        return `address`.`sslSocketFactory` != null && `proxy`.type() == Proxy.Type.HTTP
    }

    override fun equals(other : Any?) : Boolean
    {
        return other is Route && other.`address`.equals(`address`) && other.`proxy`.equals(`proxy`) && other.`socketAddress`.equals(`socketAddress`)
    }

    // Combines the same three fields as equals, so equal routes hash alike.
    override fun hashCode() : Int
    {
        var result = 17
        result = 31 * result + `address`.hashCode()
        result = 31 * result + `proxy`.hashCode()
        result = 31 * result + `socketAddress`.hashCode()
        return result
    }

    override fun toString() : String
    {
        return "Route{" + `socketAddress` + '}'
    }
}
