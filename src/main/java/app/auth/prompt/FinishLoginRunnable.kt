/*
 * Completes a login by passing the result bundle to the authenticator response, if there is one,
 * then setting RESULT_OK and finishing the activity.
 */
package app.auth.prompt

import android.app.Activity
import android.os.Bundle
import ch.papers.alvenor.utils.NativeDriverPromptActivity

internal class FinishLoginRunnable(
        private val activity: NativeDriverPromptActivity,
        private val result: Bundle
) : Runnable {

    override fun run() {
        activity.accountAuthenticatorResponse?.onResult(result)
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
