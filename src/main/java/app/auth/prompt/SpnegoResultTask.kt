/*
 * Sends spnegoResult 1 to the activity's authenticator response, if one exists, then finishes the
 * activity.
 */
package app.auth.prompt

import android.os.Bundle

class SpnegoResultTask(private val nextAction: ActivityFinishAction): Runnable {
    override fun run() {
        val dataResult = Bundle()
        dataResult.putInt("spnegoResult", 1)
        nextAction.activity.accountAuthenticatorResponse?.onResult(dataResult)
        nextAction.activity.finish()
    }
}
