/*
 * Picks the prompt flow from the activity's intent action and starts it. The chosen PromptCallback
 * is wrapped by the activity's wrapActionInDorroDor with a tag naming the flow. It then either
 * runs at once or runs after the activity's kinit, through ForwardPromptAction.
 */
package app.auth.prompt

import ch.papers.alvenor.utils.NativeDriver
import ch.papers.alvenor.utils.NativeDriverPromptActivity
import unnamed.PromptCallback

class PromptRouter(
    val activity: NativeDriverPromptActivity,
    val promptTag: String
) : () -> Unit {
    override fun invoke() {
        // Any action other than REQUEST_ACTION_KPASSWD or REQUEST_ACTION_KINIT, a null action
        // included, falls through to the service-authentication callback.
        val callback = when (activity.intent.action) {
            "REQUEST_ACTION_KPASSWD" ->
                activity.wrapActionInDorroDor(
                    PromptCallback(1, this),
                    "AUTHENTICATOR_CHANGE_PASSWORD"
                )
            "REQUEST_ACTION_KINIT" ->
                activity.wrapActionInDorroDor(
                    PromptCallback(2, this),
                    "AUTHENTICATOR_INITIAL_AUTHENTICATION"
                )
            else ->
                activity.wrapActionInDorroDor(
                    PromptCallback(3, this),
                    "AUTHENTICATOR_SERVICE_AUTHENTICATION"
                )
        }
        // The kinit step is skipped when the request is itself a kinit or the native driver
        // already holds at least one ticket. Otherwise ForwardPromptAction runs kinit first, with
        // the callback as its result handler.
        val next: () -> Unit = when {
            activity.intent.action == "REQUEST_ACTION_KINIT" ||
                NativeDriver.ticketCount() > 0 ->
                PromptCallback(0, callback)
            else ->
                activity.wrapActionInDorroDor(
                    ForwardPromptAction(this, callback),
                    "AUTHENTICATOR_INITIAL_AUTHENTICATION"
                )
        }
        next()
    }
}
