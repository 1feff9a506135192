/*
 * Builds the Kerberos realm settings, renders them into a krb5 config file, then releases waiting
 * callers. Realms come either from three DNS SRV lookups per realm, with a latch blocking until
 * all three answer, or straight from the stored server lists. The realm list feeds a template
 * object that KerberosConfig.render fills from a reader chosen by license type and stored
 * settings. Only after writeConfig does run set isReady and drain pendingCallbacks.
 */
package ch.papers.alvenor.utils

import android.util.Base64
import app.auth.prompt.StaticAdminServerConfig
import app.auth.prompt.StaticKdcConfig
import app.auth.prompt.StaticKpasswdServerConfig
import ch.papers.alvenor.MainApplication
import app.license.model.LicenseType
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StringReader
import java.util.Locale
import java.util.concurrent.CountDownLatch

class KerberosConfigLoader : Runnable {
  override fun run() {
    // Filled by exactly one of the two branches below and then handed to the template as its realm
    // list.
    var realmConfigs = ArrayList<KerberosConfig.RealmConfig>()
    // With SRV lookup each realm gets its own copy below, so its pkinit KDC list holds only the
    // KDCs found for that realm.
    val pkinitConfig = if (MainApplication.configuration.readBoolean("is_pkinit_enabled", true)) {
      KerberosPkinitConfig()
    } else {
      null
    }

    if (MainApplication.configuration.readBoolean("is_srv_lookup_enabled", false)) {
      // When the realms key is unset, default_realm is used as the single realm.
      val realms: List<String> = KerberosConfig.splitValues(
        MainApplication.configuration.readString("realms", MainApplication.configuration.readString("default_realm", "")),
        ","
      )
      realms.forEach { realm ->
        val kdcList = ArrayList<KerberosConfig.KdcConfig>()
        val adminServerList = ArrayList<KerberosConfig.AdminServerConfig>()
        val kpasswdServerList = ArrayList<KerberosConfig.KpasswdServerConfig>()
        // Each of the three callbacks counts down once after storing its records, so await returns
        // only after all have reported.
        val countdownLatch = CountDownLatch(3)
        // A fresh instance already holds the configured pkinit_kdc_hostname entries; the Kerberos
        // SRV results are appended to it.
        val realmPkinitConfig = pkinitConfig?.let { KerberosPkinitConfig() }

        KerberosConfig.queryRecords(
          "_kerberos._udp.$realm",
          fun(kerberosRecords: List<String>) {
            // With PKINIT on, the same UDP Kerberos records go to both the PKINIT KDC list and the
            // plain KDC list.
            realmPkinitConfig?.kdcs?.let { pkinitKdcs ->
              kerberosRecords.map {
                StaticKdcConfig(it)
              }.let {
                pkinitKdcs.addAll(it)
              }
            }
            kdcList.addAll(kerberosRecords.map { StaticKdcConfig(it) })
            countdownLatch.countDown()
          })

        KerberosConfig.queryRecords(
          "_kerberos-adm._tcp.$realm",
          { adminServerRecords: List<String> ->
            adminServerList.addAll(adminServerRecords.map { StaticAdminServerConfig(it) })
            countdownLatch.countDown()
          })

        KerberosConfig.queryRecords(
          "_kpasswd._udp.$realm",
          { kpasswdServerRecords: List<String> ->
            kpasswdServerList.addAll(kpasswdServerRecords.map { StaticKpasswdServerConfig(it) })
            countdownLatch.countDown()
          })

        // Blocks this thread, so realms are resolved one after another.
        countdownLatch.await()
        realmConfigs.add(
          KerberosRealmConfig(realm, kdcList, kpasswdServerList, adminServerList, realmPkinitConfig)
        )
      }
    } else {
      val kerberosRealmConfig = object : KerberosConfig.RealmConfig {
        // Unlike the SRV branch, the realm is upper-cased here, so example.com becomes
        // EXAMPLE.COM.
        override val realm: String =
          MainApplication.configuration.readString("default_realm", "").uppercase(Locale.getDefault())
        // Each comma separated entry becomes one StaticKdcConfig, so kdc1,kdc2 yields two.
        override val kdcs =
          KerberosConfig.splitValues(MainApplication.configuration.readString("kdc", ""), ",")
            .map { StaticKdcConfig(it) }
        override val kpasswd_servers =
          KerberosConfig.splitValues(MainApplication.configuration.readString("kpasswd_servers", ""), ",")
            .map { StaticKpasswdServerConfig(it) }
        override val admin_servers =
          KerberosConfig.splitValues(MainApplication.configuration.readString("admin_servers", ""), ",")
            .map { StaticAdminServerConfig(it) }
        override val pkinit : KerberosConfig.PKInitConfig? = pkinitConfig
      }
      realmConfigs.add(
        kerberosRealmConfig
      )
    }

    val template = object : KerberosConfig.KerberosTemplateConfig {
      override val default_realm: String =
        MainApplication.configuration.readString("default_realm", "").uppercase(Locale.getDefault())
      override val plugin_base_dir: String = KerberosConfig.context.filesDir.absolutePath
      override val udp_preference_limit : Boolean = MainApplication.configuration.readBoolean("udp_preference_limit", false)
      override val rdns: Boolean = MainApplication.configuration.readBoolean("rdns", false)
      override val realms: List<KerberosConfig.RealmConfig> = realmConfigs
    }

    (if (MainApplication.license.type == LicenseType.ANDROID_AUTHENTICATOR_FREE) BufferedReader(
      InputStreamReader(KerberosConfig.context.assets.open("krb5_free.conf.template"), "UTF-8")
    ) else {
      // Reached only for non-free licenses: a Base64 krb5conf_file replaces the bundled template.
      if (MainApplication.configuration.readString("krb5conf_file", "").isNotEmpty()) {
        val content = Base64.decode(MainApplication.configuration.readString("krb5conf_file", ""), Base64.DEFAULT)
        StringReader(String(content, Charsets.UTF_8))
      } else {
        BufferedReader(
          InputStreamReader(KerberosConfig.context.assets.open("krb5.conf.template"), "UTF-8")
        )
      }
    }).use { reader ->
      KerberosConfig.writeConfig(
        KerberosConfig.render(reader, template)
      )
    }

    //signal is ready
    KerberosConfig.isReady = true

    // Callbacks queued before this point run here on this thread, then the queue is emptied.
    KerberosConfig.pendingCallbacks.map { it() }
    KerberosConfig.pendingCallbacks.clear()
  }
}
