/*
 * Supplies the PKINIT anchor, identity and KDC settings that the loader attaches to each realm.
 */
package ch.papers.alvenor.utils

import app.auth.prompt.ResolvedKdcConfig
import ch.papers.alvenor.MainApplication

class KerberosPkinitConfig : KerberosConfig.PKInitConfig {
  override val pkinit_anchors: String = "DIR:%s%s".format(KerberosConfig.context.filesDir.absolutePath,
          "/certificates/")
  override val pkinit_identities: String = "FILE:%s/client.crt,%s/client.key"
          .format(KerberosConfig.context.filesDir.absolutePath, KerberosConfig.context.filesDir.absolutePath)
  /**
   * Mutable so the loader can append SRV-found KDCs; a setting of kdc1,kdc2 yields two
   * ResolvedKdcConfig entries.
   */
  override val kdcs: MutableList<KerberosConfig.KdcConfig> = MainApplication.configuration.readString("pkinit_kdc_hostname", "")
          .let { names -> KerberosConfig.splitValues(names, ",") }
          .map { hostname -> ResolvedKdcConfig(hostname) }
          .toMutableList<KerberosConfig.KdcConfig>()
}
