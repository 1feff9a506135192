/*
 * Points the app at the local test KDC: configure stores the realm, the KDC, kpasswd and admin
 * addresses and the user name in the app's settings. It then asks KerberosConfig to refresh and
 * blocks until a callback queued on it has run.
 */
package host

import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The test KDC of stubs/start-kdc.sh, and the settings a user gives the app to reach it. */
object Kdc {
    const val REALM = "EXAMPLE.TEST"
    val keytab = File("target/kdc/http.keytab")

    /** Writes the realm's settings as the settings screen does, then waits for the regenerated krb5.conf. */
    fun configure(username: String = "alice") {
        val settings = MainApplication.configuration
        settings.writeString("default_realm", REALM)
        settings.writeString("kdc", "127.0.0.1:18888")
        settings.writeString("kpasswd_servers", "127.0.0.1:18464")
        settings.writeString("admin_servers", "127.0.0.1:18749")
        settings.writeString("username", username)
        KerberosConfig.refresh()
        awaitConfig()
    }

    /**
     * Blocks the caller until runWithConfig has called the callback, for up to 20 s; otherwise
     * check throws IllegalStateException with "krb5.conf not written".
     */
    fun awaitConfig() {
        val ready = CountDownLatch(1)
        KerberosConfig.runWithConfig { ready.countDown() }
        check(ready.await(20, TimeUnit.SECONDS)) { "krb5.conf not written" }
    }
}
