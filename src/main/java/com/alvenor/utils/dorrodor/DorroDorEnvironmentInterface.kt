/*
 * Declares every call a rule script can make. A script can settle the outcome with accept or deny,
 * and grant, revoke or check permissions for this app or another package. It can also enable or
 * disable apps from a raw package list and make raw HTTP calls that may answer null. The rest
 * covers storing and loading strings, logging out, and asking the user through alerts, dialogs and
 * biometrics.
 */
package com.alvenor.utils.dorrodor

/**
 * What a rule script reaches as `environment`: every method here becomes a function of that
 * object.
 */
interface DorroDorEnvironmentInterface {
    fun accept()

    fun deny()

    fun grantApplicationPermission(packageName: String, permission: String): Boolean

    fun grantPermission(permission: String): Boolean

    fun hasPermissionGranted(packageName: String, permission: String): Boolean

    fun load(key: String, default: String): String

    fun logout()

    fun rawDelete(url: String, rawHeaders: String?): String?

    fun rawDisableApplications(rawPackageNames: String): Boolean

    fun rawEnableApplications(rawPackageNames: String): Boolean

    fun rawGet(url: String, rawHeaders: String?): String?

    fun rawPost(url: String, rawHeaders: String?, payload: String?): String?

    fun rawPut(url: String, rawHeaders: String?, payload: String?): String?

    fun requestBiometrics(): Boolean

    fun requestBiometricsWithFallback(): Boolean

    fun revokeApplicationPermission(packageName: String, permission: String): Boolean

    fun revokePermission(permission: String): Boolean

    fun showAlert(title: String, message: String)

    fun showDialog(title: String, message: String): String

    fun store(key: String, payload: String): Boolean
}
