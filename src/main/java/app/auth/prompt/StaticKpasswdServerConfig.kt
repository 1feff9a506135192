/*
 * Holds a fixed kpasswd server name for the KerberosConfig kpasswd server interface.
 */
package app.auth.prompt

import ch.papers.alvenor.utils.KerberosConfig

class StaticKpasswdServerConfig(override val kpasswd_server: String) :
    KerberosConfig.KpasswdServerConfig {

}
