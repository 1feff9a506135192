/*
 * Runs the prompt activity's kinit for the router's prompt tag and hands it onResult.
 */
package app.auth.prompt

import ch.papers.alvenor.utils.NativeDriverPromptActivity

class ForwardPromptAction(
    private val router: PromptRouter,
    private val onResult: () -> Unit
) : () -> Unit {
    override fun invoke() {
        router.activity.kinit(
            router.promptTag,
            onResult
        )
    }
}
