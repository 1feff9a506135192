/*
 * Holds the accepted licence type codes as a compile-time string constant.
 */
package app.config

object BuildConfig {
    /**
     * Codes of the licence types this app accepts (the Android authenticator types, see LicenseType).
     */
    const val VALID_LICENSE_TYPES = "0123"
}
