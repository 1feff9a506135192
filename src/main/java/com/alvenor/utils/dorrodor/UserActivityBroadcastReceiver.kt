package com.alvenor.utils.dorrodor

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.config.Constants
import app.config.LicensedSettings
import app.config.SecureStorage
import app.dorrodor.util.NoOpResultListener
import com.google.android.gms.location.ActivityRecognitionResult
import t.u.u_2
import u.c.a.a.c.m.p
import u.c.a.a.f.c.h0
import u.c.a.a.f.c.i0
import u.c.a.a.g.a_2
import u.c.a.a.k.b

public class UserActivityBroadcastReceiver: BroadcastReceiver() {

	companion object {
		/**
		 * onReceive reads this, so setup must run in this process first; otherwise accessing it
		 * throws UninitializedPropertyAccessException.
		 */
		private lateinit var authenticatorSource: AuthenticatorSource

		fun setup(context: Context, detectionInterval: Int, authenticatorSource: AuthenticatorSource) {
			this.authenticatorSource = authenticatorSource

			// A zero or negative interval only stores the source and registers nothing.
			if (detectionInterval > 0) {
				val intent = Intent(context, UserActivityBroadcastReceiver::class.java)
				// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
				// call, so the removal matches any earlier registration.
				val pi = PendingIntent.getBroadcast(
					context,
					0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT)

				// Remove any previous activity updates, then request new ones
				val client = a_2.a(context).g
				p.a(client.b(i0(client, pi))).a(object : b {
					// The new request is issued only from the removal's callback, which keeps the
					// two steps in order.
					override fun a(ignored: Any?) {
						p.a(client.b(h0(client, detectionInterval.toLong(), pi))).a(NoOpResultListener)
					}
				})

			}

		}
	}

	override fun onReceive(context: Context?, intent: Intent?) {
		if (ActivityRecognitionResult.a(intent) && context != null) {
			val userActivityStorage = SecureStorage(context, "userActivityState")

			val result = if (ActivityRecognitionResult.a(intent)) {
				val `object` = intent!!.extras!!.get("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")
				if (`object` is ByteArray) {
					u_2.a(`object`, ActivityRecognitionResult.CREATOR) as ActivityRecognitionResult
				} else if (`object` is ActivityRecognitionResult) {
					`object`
				} else null
			} else null

			val activityResult = (result
				?: ActivityRecognitionResult.b(intent)?.let { if (it.isNotEmpty()) it[it.size - 1] else null })!!

			val licensedSettings = LicensedSettings(context)
			val dorroDor = DorroDor(context, licensedSettings, authenticatorSource)
			// Runs for every result, whether or not the activity type changed.
			dorroDor.evaluate("UTILS_ON_LOCATION_UPDATE",
				"",
				"",
				{
					// Do Nothing
				}) {
			}

			// Reads the previous type before overwriting it; the current type is the fallback, so
			// an empty store never counts as a change.
			val stored = userActivityStorage.readString("userActivityType", Constants.activityNames.getOrDefault(activityResult.e().e(), "UNKNOWN"))
			userActivityStorage.writeString("userActivityType", Constants.activityNames.getOrDefault(activityResult.e().e(), "UNKNOWN"))

			if (stored != Constants.activityNames.getOrDefault(activityResult.e().e(), "UNKNOWN")) {
				dorroDor.evaluate("UTILS_ON_USER_ACTIVITY_CHANGE",
					"",
					"",
					{
						// Do Nothing
					}) {
				}
			}
		}
	}
}
