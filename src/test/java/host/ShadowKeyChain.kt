/*
 * Robolectric shadow of KeyChain's static calls, backed by companion fields that a test sets. The
 * key and chain are returned only when the alias asked for equals alias, and null for any other
 * alias; choosePrivateKeyAlias reports that nothing was chosen by calling alias(null).
 */
package host

import android.app.Activity
import android.content.Context
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Stands in for the device's KeyChain: one alias with a key and chain the test makes; the picker is closed unchosen. */
@Implements(KeyChain::class)
class ShadowKeyChain {
    companion object {
        var alias = ""
        var key: PrivateKey? = null
        var chain: Array<X509Certificate>? = null

        @Implementation @JvmStatic
        fun getPrivateKey(context: Context, alias: String): PrivateKey? = key.takeIf { alias == this.alias }

        @Implementation @JvmStatic
        fun getCertificateChain(context: Context, alias: String): Array<X509Certificate>? = chain.takeIf { alias == this.alias }

        /**
         * The callback runs inside this call, before it returns, so the caller sees the null alias
         * synchronously and on its own thread.
         */
        @Implementation @JvmStatic
        fun choosePrivateKeyAlias(activity: Activity, response: KeyChainAliasCallback, keyTypes: Array<String>?,
                                  issuers: Array<Principal>?, host: String?, port: Int, alias: String?) = response.alias(null)
    }
}
