/*
 * Holds a fixed admin server name for the KerberosConfig admin server interface.
 */
package app.auth.prompt

import ch.papers.alvenor.utils.KerberosConfig

class StaticAdminServerConfig(override val admin_server: String): KerberosConfig.AdminServerConfig
