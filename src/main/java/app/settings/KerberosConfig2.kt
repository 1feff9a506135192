/*
 * Holds license-dependent setting defaults and the SRV record names for Kerberos servers. Each
 * settings key maps to a LicenseRestriction built from a set of license types and a default value.
 * Only is_pkinit_enabled lists the basic perpetual and basic subscription types alongside the free
 * one; every other key lists just the free type.
 */
package app.settings

import app.license.model.LicenseRestriction
import app.license.model.LicenseType

object KerberosConfig2 {

    val freeProductTypes = setOf(LicenseType.ANDROID_AUTHENTICATOR_FREE)
    val allowedProductTypes = setOf(
            LicenseType.ANDROID_AUTHENTICATOR_FREE,
            LicenseType.ANDROID_AUTHENTICATOR_BASIC_PERPETUAL,
            LicenseType.ANDROID_AUTHENTICATOR_BASIC_SUBSCRIPTION
    )

    /**
     * Defaults differ by type: whitelist is the string "*", is_sentry_logging_enabled is true, and
     * every other entry is false.
     */
    val settingsDefaults = mapOf(
            Pair("is_pkinit_enabled", LicenseRestriction(allowedProductTypes, false)),
            Pair("udp_preference_limit", LicenseRestriction(freeProductTypes, false)),
            Pair("rdns", LicenseRestriction(freeProductTypes, false)),
            Pair("whitelist", LicenseRestriction(freeProductTypes, "*")),
            Pair("is_configuration_editable", LicenseRestriction(freeProductTypes, false)),
            Pair("is_configuration_viewable", LicenseRestriction(freeProductTypes, false)),
            Pair("is_settings_editable", LicenseRestriction(freeProductTypes, false)),
            Pair("is_settings_viewable", LicenseRestriction(freeProductTypes, false)),
            Pair("is_logging_viewable", LicenseRestriction(freeProductTypes, false)),
            Pair("is_network_troubleshooting_viewable", LicenseRestriction(freeProductTypes, false)),
            Pair("is_certificate_troubleshooting_viewable", LicenseRestriction(freeProductTypes, false)),
            Pair("is_dorrodor_troubleshooting_viewable", LicenseRestriction(freeProductTypes, false)),
            Pair("is_sentry_logging_enabled", LicenseRestriction(freeProductTypes, true)),
            Pair("is_password_change_enabled", LicenseRestriction(freeProductTypes, false)),
            Pair("is_always_prompt_username", LicenseRestriction(freeProductTypes, false)),
            Pair("is_display_password_expiry", LicenseRestriction(freeProductTypes, false)),
            Pair("is_display_account_expiry", LicenseRestriction(freeProductTypes, false)),
            Pair("is_srv_lookup_enabled", LicenseRestriction(freeProductTypes, false))
    )

    /**
     * Standard Kerberos SRV service labels: KDC over UDP and TCP, the master KDC, the admin server
     * over TCP and password change over UDP.
     */
    val kdcSrvRecordNames = listOf(
            "_kerberos._udp",
            "_kerberos._tcp",
            "_kerberos-master._udp",
            "_kerberos-adm._tcp",
            "_kpasswd._udp"
    )
}
