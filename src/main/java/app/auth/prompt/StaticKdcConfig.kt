/*
 * Holds a fixed KDC name for the KerberosConfig KDC interface, without any lookup.
 */
package app.auth.prompt

import ch.papers.alvenor.utils.KerberosConfig

class StaticKdcConfig(override val kdc: String): KerberosConfig.KdcConfig
