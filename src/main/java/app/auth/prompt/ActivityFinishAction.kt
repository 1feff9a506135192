/*
 * Callable that posts a SpnegoResultTask to the activity's UI thread.
 */
package app.auth.prompt

import ch.papers.alvenor.utils.NativeDriverPromptActivity

class ActivityFinishAction(val activity: NativeDriverPromptActivity): () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(SpnegoResultTask(this))
    }
}
