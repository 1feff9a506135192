/*
 * Carries the outcome of a DorroDor evaluation back to the prompt; the evaluator is kept so both
 * branches can reach it.
 */
package app.auth.prompt

/**
 * Result callback of a DorroDorEvaluator: 0 (accepted) runs the evaluator's action, 1 (denied)
 * reports the denial and finishes the prompt activity, as DorroDorErrorLogger does for errors.
 */
class EvaluationCallback(val index: Int, val evaluator: DorroDorEvaluator) : () -> Unit {
    override fun invoke() {
        // Any index other than 0 or 1 runs neither branch.
        when (index) {
            0 -> evaluator.callback()
            1 -> evaluator.activity.informAboutErrorAndFinish("access denied by dorrodor evaluation", 1)
        }
    }
}
