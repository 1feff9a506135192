package app.auth.prompt

import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import java.io.File
import org.minidns.DnsClient

object KerberosSetupTask : Runnable {

    override fun run() {
        val shouldResolveDns = MainApplication.configuration.readBoolean(
            "is_srv_lookup_enabled",
            false
        ) && !KerberosConfig.store.isInitialized()

        // The DNS lookup is handed to the dispatcher and not awaited before initialize() below. It is
        // skipped once the store is initialized.
        if (shouldResolveDns) {
            KerberosConfig.dispatcher.enqueue { DnsClient.addDnsServerLookupMechanism(DnsServerList(KerberosConfig.context)) }
        }

        FileUtils.copyAssetToFiles("client.key", "", "client.key")

        val filesRootPath = KerberosConfig.context.filesDir.absolutePath
        File(filesRootPath).mkdirs()
        // The certificates directory must exist before the store is initialized.
        File(KerberosConfig.context.filesDir.absolutePath + "/certificates/").mkdirs()

        KerberosConfig.store.initialize()
    }
}
