/*
 * Keeps all Kerberos config work on the single Dispatcher thread. refresh, writeConfig() and save
 * queue writes of krb5.conf. runWithConfig queues a callback that runs at once when isReady is set
 * and is otherwise parked in pendingCallbacks. Every block runs in queue order on that one thread,
 * so the flag, the list and the file writes never interleave. The nested interfaces are the model
 * the template is rendered from.
 */
package ch.papers.alvenor.utils

import android.content.Context
import app.auth.prompt.KerberosSetupTask
import app.auth.prompt.SrvLookupTask
import com.samskivert.mustache.Mustache
import java.io.File
import java.io.Reader
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executors

/**
 * Owns filesDir/krb5.conf: renders it from the template on one background thread and runs the
 * callbacks that need it once it is written.
 */
object KerberosConfig {

    /**
     * Set by MainApplication.onCreate; writeConfig and getContent throw before that.
     */
    lateinit var context: Context

    /**
     * render matches the template's names against these property names, so renaming a property
     * changes what the template sees.
     */
    interface RealmConfig {
        val realm: String
        val kdcs: List<KdcConfig>
        val kpasswd_servers: List<KpasswdServerConfig>
        val admin_servers: List<AdminServerConfig>
        val pkinit: PKInitConfig?
    }

    interface KdcConfig {
        val kdc: String
    }

    interface AdminServerConfig {
        val admin_server: String
    }

    interface KpasswdServerConfig {
        val kpasswd_server: String
    }

    interface PKInitConfig {
        val pkinit_anchors: String
        val pkinit_identities: String
        val kdcs: List<KdcConfig>
    }

    interface KerberosTemplateConfig {
        val default_realm: String
        val plugin_base_dir: String
        val udp_preference_limit: Boolean
        val rdns: Boolean
        val realms: List<RealmConfig>
    }

    /**
     * Set by KerberosConfigLoader once krb5.conf is written; callbacks that come earlier wait in
     * pendingCallbacks. Both are used on the dispatcher thread only.
     */
    @Volatile
    var isReady = false
    val pendingCallbacks = mutableListOf<() -> Unit>()

    val dispatcher = Dispatcher
    val store = StpConfigStore

    /**
     * One background thread that runs the blocks in the order they were queued.
     */
    object Dispatcher {
        /**
         * One worker runs the blocks strictly one after another; as a daemon thread it never keeps
         * the process from exiting.
         */
        private val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "KerberosConfig").apply { isDaemon = true }
        }

        fun enqueue(block: () -> Unit) {
            executor.execute(block)
        }
    }

    object StpConfigStore {
        private val resolvedHosts = HashMap<String, String>()
        @Volatile
        private var initialized = false

        // "host:port" gives "host"
        fun hostOf(address: String): String = address.substringBefore(":")

        fun initialize() {
            // Clearing the cache makes the next resolveKdc look each name up again.
            resolvedHosts.clear()
            initialized = true
        }

        fun isInitialized(): Boolean = initialized

        // The canonical name is looked up once after each initialize(); an unknown host stays as given.
        fun resolveKdc(host: String): String = resolvedHosts.getOrPut(host) {
            try {
                // A blocking DNS lookup; when no canonical name is found, the textual address is
                // returned and cached.
                InetAddress.getByName(host).canonicalHostName
            } catch (e: UnknownHostException) {
                host
            }
        }
    }

    /**
     * Pieces are trimmed and blank ones dropped: splitValues(" a, ,b ", ",") gives ["a", "b"].
     */
    fun splitValues(value: String, separator: String): List<String> =
        value.split(separator).map { it.trim() }.filter { it.isNotBlank() }

    // Runs the SRV lookup on its own thread; the callback gets "target:port" entries.
    fun queryRecords(name: String, callback: (List<String>) -> Unit) {
        // The callback runs on the lookup thread, not on the dispatcher.
        Thread(SrvLookupTask(name, callback)).start()
    }

    // krb5.conf is no HTML, so values are written unescaped.
    fun render(reader: Reader, template: KerberosTemplateConfig): String =
        Mustache.compiler().escapeHTML(false).compile(reader).execute(template)

    fun writeConfig(content: String) {
        // Replaces the whole file on the caller's thread; save queues the same write on the
        // dispatcher instead.
        File(context.filesDir, "krb5.conf").writeText(content)
    }

    fun writeConfig() {
        // Unlike refresh, this neither clears isReady nor runs KerberosSetupTask; it only queues
        // another loader run.
        dispatcher.enqueue { KerberosConfigLoader().run() }
    }

    /**
     * Reads on the caller's thread and throws if krb5.conf has not been written yet.
     */
    fun getContent(): String = File(context.filesDir, "krb5.conf").readText()

    // Not ready from this block on, and the loader is queued after the blocks KerberosSetupTask queues (the
    // DNS servers for the SRV lookups), so callbacks queued after refresh() wait for the new file.
    fun refresh() {
        dispatcher.enqueue {
            isReady = false
            KerberosSetupTask.run()
            dispatcher.enqueue { KerberosConfigLoader().run() }
        }
    }

    // Never runs on the caller's thread: the callback runs on the dispatcher once the config is ready.
    fun runWithConfig(callback: () -> Unit) {
        dispatcher.enqueue {
            // isReady only changes in blocks on this same thread, so it cannot change between this
            // check and the add.
            if (isReady) {
                callback()
            } else {
                pendingCallbacks.add(callback)
            }
        }
    }

    fun load(callback: () -> Unit) = runWithConfig(callback)

    fun save(text: String) {
        dispatcher.enqueue { writeConfig(text) }
    }

    fun reset() = refresh()

    fun reload(callback: () -> Unit) {
        // Unlike load, the callback runs in queue order without waiting for isReady.
        dispatcher.enqueue(callback)
    }
}
