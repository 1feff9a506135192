/*
 * Supplies the KDC for a realm, resolved once through the Kerberos store at construction.
 */
package app.auth.prompt

import ch.papers.alvenor.utils.KerberosConfig

class ResolvedKdcConfig(realm: String): KerberosConfig.KdcConfig {
    override val kdc: String = KerberosConfig.store.resolveKdc(realm)
}
