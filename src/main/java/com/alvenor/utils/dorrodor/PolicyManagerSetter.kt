/*
 * Wraps the DevicePolicyManager permission and package calls, looking the manager up again from
 * the given Context on every call. With a null admin, the platform accepts a call only from an app
 * that holds the matching delegation and throws SecurityException otherwise.
 */
package com.alvenor.utils.dorrodor

import android.app.admin.DevicePolicyManager
import android.content.Context

/**
 * Device policy calls made as a delegated app, so the admin component is null. Callers check for
 * API 26 and above.
 */
object PolicyManagerSetter {
    private fun policyManager(context: Context): DevicePolicyManager =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /**
     * grantState is one of DevicePolicyManager's PERMISSION_GRANT_STATE values, and the result
     * tells whether the platform applied it.
     */
    fun setApplicationPermission(context: Context, packageName: String, permission: String, grantState: Int): Boolean =
        policyManager(context).setPermissionGrantState(null, packageName, permission, grantState)

    // The permission of this app itself
    fun setPermission(context: Context, permission: String, grantState: Int): Boolean =
        setApplicationPermission(context, context.packageName, permission, grantState)

    /**
     * The default state and the denied state both give false, so false does not mean denied.
     */
    fun getApplicationPermission(context: Context, packageName: String, permission: String): Boolean =
        policyManager(context).getPermissionGrantState(null, packageName, permission) == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED

    /**
     * Every package is tried; true only when all of them changed.
     */
    fun setApplicationsHidden(context: Context, packageNames: Array<String>, hidden: Boolean): Boolean {
        var allHidden = true
        for (packageName in packageNames) {
            // A failure does not stop the loop: for ["a", "b"] where only b fails, a is still
            // changed and the result is false. An empty array gives true.
            if (!policyManager(context).setApplicationHidden(null, packageName, hidden)) allHidden = false
        }
        return allHidden
    }

    // setPackagesSuspended answers the packages it could not change
    fun setApplicationsSuspend(context: Context, packageNames: Array<String>, suspended: Boolean): Boolean =
        policyManager(context).setPackagesSuspended(null, packageNames, suspended).isEmpty()
}
