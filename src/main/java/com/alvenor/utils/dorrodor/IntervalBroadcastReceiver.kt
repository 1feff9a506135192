/*
 * Schedules a repeating inexact wakeup alarm that broadcasts to this receiver, which then runs the
 * UTILS_ON_INTERVAL evaluation through DorroDor each time it fires. setup must be called before
 * the first alarm so that authenticatorSource is set. Each call cancels any alarm scheduled
 * earlier with the same intent and reschedules only for a positive interval.
 */
package com.alvenor.utils.dorrodor

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import app.config.LicensedSettings

class IntervalBroadcastReceiver : BroadcastReceiver() {
    companion object {
        lateinit var authenticatorSource: AuthenticatorSource

        fun setup(context: Context, intervalInMinutes: Int, authenticatorSource: AuthenticatorSource) {
            this.authenticatorSource = authenticatorSource
            val intent = Intent(context, IntervalBroadcastReceiver::class.java)
            // FLAG_NO_CREATE only looks up an existing PendingIntent and returns null when none
            // matches, so this check creates nothing.
            val pendingIntentExists = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null
            if (pendingIntentExists) {
                // There is already an existing pending intent to this receiver. Remove it.
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val transition = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                alarmManager.cancel(transition)
                transition.cancel()
            }
            // A zero or negative interval leaves no alarm, so this is also how an earlier schedule
            // is stopped.
            if (intervalInMinutes <= 0) {
                return
            }
            // The 1000L makes the product a Long; 15 minutes gives 900000 ms, which is used both
            // as the first delay and as the repeat interval.
            val interval = intervalInMinutes * 60 * 1000L

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val transition = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval,
                    interval,
                    transition
            )
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            val dorroDor = DorroDor(context, LicensedSettings(context), authenticatorSource)

            dorroDor.evaluate("UTILS_ON_INTERVAL", "", "", {}, {})
        }
    }
}
