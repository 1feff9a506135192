/*
 * Reads the stored activity type from SecureStorage on every call; the "UNKNOWN" default is never
 * null, so the name always appears in the context.
 */
package com.alvenor.utils.dorrodor.properties

import android.content.Context
import app.config.SecureStorage

/**
 * The last activity type stored by UserActivityBroadcastReceiver, UNKNOWN before the first one.
 */
class ActivityTypeDorroDorContextProperty(val context: Context) : DorroDorContextProperty("activity_type") {
    override fun getValue(): String {
        return SecureStorage(this.context, "userActivityState").readString("userActivityType", "UNKNOWN")
    }
}
