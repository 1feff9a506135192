/*
 * Pairs a set of license types with one restriction value.
 */
package app.license.model

/**
 * value is typed Any, so it can never be null.
 */
class LicenseRestriction(val licenseTypes: Set<LicenseType>, val value: Any)
