/*
 * Runs the username step of a prompt activity, blocking the calling thread until startKAction
 * returns. Any exception's message goes to informAboutErrorAndFinish, or an empty string when the
 * message is null.
 */
package app.auth.prompt

import ch.papers.alvenor.utils.NativeDriverPromptActivity
import kotlinx.coroutines.runBlocking

class PromptSubmitTask (
    val owner: NativeDriverPromptActivity.UsernameCallback,
    val username: String
    ): Runnable {
    override fun run() {
        runBlocking {
            val activity = owner.activity
            try {
                activity.startKAction(username)
            } catch (e: Exception) {
                activity.informAboutErrorAndFinish(e.message?:"")
            }
        }
    }

}
