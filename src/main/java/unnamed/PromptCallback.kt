/*
 * Runs one of four actions when invoked, chosen by index.
 */
package unnamed

import app.auth.prompt.PromptRouter

/**
 * 0 invokes the owner itself. 1, 2 and 3 take the owner as the PromptRouter and run kpasswd, kinit
 * or the service token request for its tag on the router's activity.
 */
class PromptCallback(val index: Int, val owner: () -> Unit) : () -> Unit {
    override fun invoke() {
        if (index == 0) {
            owner()
            return
        }
        // For index 1 to 3 the owner must be a PromptRouter, otherwise this cast throws
        // ClassCastException; any other index does nothing after the cast.
        val router = owner as PromptRouter
        when (index) {
            1 -> router.activity.kpasswd(router.promptTag)
            2 -> router.activity.kinit(router.promptTag)
            3 -> router.activity.requestServiceToken(router.promptTag)
        }
    }
}
