/*
 * Holds shared lookup tables and one enum: maps from Play Services activity codes and license
 * types to display strings, a per-license-type overdue value table, a list of revoked
 * organizations, and the set of operations. All collections are read-only, so callers can only
 * look values up, and a key that isn't listed yields null from get.
 */
package app.config

import app.license.model.LicenseType
import com.google.android.gms.location.DetectedActivity

object Constants {
    /**
     * Keys are DetectedActivity integer codes, so a code the map doesn't list, such as TILTING,
     * yields null rather than a name.
     */
    val USER_ACTIVITY_MAP = mapOf(
        DetectedActivity.STILL to "STILL",
        DetectedActivity.ON_BICYCLE to "ON_BICYCLE",
        DetectedActivity.IN_VEHICLE to "IN_VEHICLE",
        DetectedActivity.ON_FOOT to "ON_FOOT",
        DetectedActivity.WALKING to "WALKING",
        DetectedActivity.RUNNING to "RUNNING",
        DetectedActivity.UNKNOWN to "UNKNOWN"
    )

    val LICENSE_TYPES_MAP = mapOf(
        LicenseType.ANDROID_AUTHENTICATOR_FREE to "Free",
        LicenseType.ANDROID_AUTHENTICATOR_BASIC_PERPETUAL to "Authenticator Basic Perpetual",
        LicenseType.ANDROID_AUTHENTICATOR_BASIC_SUBSCRIPTION to "Authenticator Basic Subscription",
        LicenseType.ANDROID_AUTHENTICATOR_PROFESSIONAL_PERPETUAL to "Authenticator Professional Perpetual",
        LicenseType.ANDROID_AUTHENTICATOR_PROFESSIONAL_SUBSCRIPTION to "Authenticator Professional Subscription",
        LicenseType.ANDROID_FILES_PERPETUAL to "Files Perpetual",
        LicenseType.ANDROID_FILES_SUBSCRIPTION to "Files Subscription",
    )

    /**
     * Every paid license type maps to the same Int value, while ANDROID_AUTHENTICATOR_FREE has no
     * entry, so looking it up returns null.
     */
    val LICENSE_ALLOWED_OVERDUE_TIME_MAP = mapOf(
        LicenseType.ANDROID_AUTHENTICATOR_BASIC_PERPETUAL to -1702967296,
        LicenseType.ANDROID_AUTHENTICATOR_BASIC_SUBSCRIPTION to -1702967296,
        LicenseType.ANDROID_AUTHENTICATOR_PROFESSIONAL_PERPETUAL to -1702967296,
        LicenseType.ANDROID_AUTHENTICATOR_PROFESSIONAL_SUBSCRIPTION to -1702967296,
        LicenseType.ANDROID_FILES_PERPETUAL to -1702967296,
        LicenseType.ANDROID_FILES_SUBSCRIPTION to -1702967296
    )

    val LICENSE_REVOKED_ORGANIZATIONS = listOf<String>("")

    /**
     * Each operation name starts with its area: AUTHENTICATOR, UTILS or FILES.
     */
    enum class Operation {
        AUTHENTICATOR_OPEN,
        AUTHENTICATOR_INITIAL_AUTHENTICATION,
        AUTHENTICATOR_SERVICE_AUTHENTICATION,
        AUTHENTICATOR_CHANGE_PASSWORD,
        UTILS_ON_USER_ACTIVITY_CHANGE,
        UTILS_ON_EXIT_GEOFENCE,
        UTILS_ON_IN_GEOFENCE,
        UTILS_ON_COUNTRY_UPDATE,
        FILES_OPEN,
        FILES_LIST_DIRECTORY,
        FILES_READ_FILE,
        FILES_WRITE_FILE
    }
}
