/*
 * Hands an evaluation error message, prefixed, to the evaluator's activity through
 * informAboutErrorAndFinish with the value 1.
 */
package app.auth.prompt

import ch.papers.alvenor.utils.NativeDriverPromptActivity

class DorroDorErrorLogger(val evaluator: DorroDorEvaluator): (String) -> Unit {
    override fun invoke(message: String) {
        evaluator.activity.informAboutErrorAndFinish("error during dorrodor evaluation: ${message}", 1);
    }
}
