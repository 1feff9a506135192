/*
 * Receives activity recognition broadcasts from Google Play services and runs DorroDor rules on
 * them. setup must run first: it stores the AuthenticatorSource and, for a positive interval,
 * replaces any earlier update request with one aimed at this receiver. onReceive evaluates the
 * update event for every result. It then evaluates the change event only when the mapped activity
 * name differs from the one last saved in SecureStorage.
 */
package com.alvenor.utils.dorrodor

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.config.Constants
import app.config.LicensedSettings
import app.config.SecureStorage
import app.dorrodor.util.NoOpResultListener
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.tasks.OnSuccessListener

public class UserActivityBroadcastReceiver: BroadcastReceiver() {

	companion object {
		/**
		 * onReceive reads this field. A broadcast that arrives in a process where setup has not
		 * run throws UninitializedPropertyAccessException.
		 */
		private lateinit var authenticatorSource: AuthenticatorSource

		fun setup(context: Context, detectionInterval: Int, authenticatorSource: AuthenticatorSource) {
			this.authenticatorSource = authenticatorSource

			// A zero or negative interval only stores the source. It neither removes nor registers
			// activity updates.
			if (detectionInterval > 0) {
				val intent = Intent(context, UserActivityBroadcastReceiver::class.java)
				// The same request code and intent give a matching PendingIntent on every call,
				// which lets removeActivityUpdates cancel the earlier registration.
				val pi = PendingIntent.getBroadcast(
					context,
					0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT)

				// Remove any previous activity updates, then request new ones
				val client = ActivityRecognition.getClient(context)
				// The new request is sent only after removal succeeds. If removal fails, no
				// updates are requested.
				client.removeActivityUpdates(pi).addOnSuccessListener(object : OnSuccessListener<Any> {
					override fun onSuccess(ignored: Any?) {
						client.requestActivityUpdates(detectionInterval.toLong(), pi).addOnSuccessListener(NoOpResultListener)
					}
				})

			}

		}
	}

	override fun onReceive(context: Context?, intent: Intent?) {
		// Broadcasts that carry no activity result, or that arrive with a null context, are
		// ignored.
		if (ActivityRecognitionResult.hasResult(intent) && context != null) {
			val userActivityStorage = SecureStorage(context, "userActivityState")

			val activityResult = ActivityRecognitionResult.extractResult(intent)!!

			val licensedSettings = LicensedSettings(context)
			val dorroDor = DorroDor(context, licensedSettings, authenticatorSource)
			dorroDor.evaluate("UTILS_ON_USER_ACTIVITY_UPDATE",
				"",
				"",
				{
					// Do Nothing
				}, {
			})

			// The default is the current activity name. On the first run, with nothing stored,
			// stored equals current and no change event fires. If STILL was saved and the new
			// result maps to WALKING, the change event fires.
			val stored = userActivityStorage.readString("userActivityType", Constants.USER_ACTIVITY_MAP.getOrDefault(activityResult.mostProbableActivity.type, "UNKNOWN"))
			// The new value is saved before the comparison, which is safe because stored already
			// holds the previous value.
			userActivityStorage.writeString("userActivityType", Constants.USER_ACTIVITY_MAP.getOrDefault(activityResult.mostProbableActivity.type, "UNKNOWN"))

			if (stored != Constants.USER_ACTIVITY_MAP.getOrDefault(activityResult.mostProbableActivity.type, "UNKNOWN")) {
				dorroDor.evaluate("UTILS_ON_USER_ACTIVITY_CHANGE",
					"",
					"",
					{
						// Do Nothing
					}, {
				})
			}
		}
	}
}
