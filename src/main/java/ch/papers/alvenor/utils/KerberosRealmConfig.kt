package ch.papers.alvenor.utils

/**
 * A realm as the SRV lookup finds it.
 */
class KerberosRealmConfig(
    override val realm: String,
    override val kdcs: List<KerberosConfig.KdcConfig>,
    override val kpasswd_servers: List<KerberosConfig.KpasswdServerConfig>,
    override val admin_servers: List<KerberosConfig.AdminServerConfig>,
    override val pkinit: KerberosConfig.PKInitConfig?
) : KerberosConfig.RealmConfig
