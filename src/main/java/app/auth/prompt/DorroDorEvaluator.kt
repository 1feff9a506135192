/*
 * Runs one policy evaluation on the activity's DorroDor instance. It passes the policy id and
 * arguments, the calling package, two EvaluationCallback objects tagged 0 and 1 that both hold
 * this evaluator, and a DorroDorErrorLogger for failures.
 */
package app.auth.prompt

import ch.papers.alvenor.utils.NativeDriverPromptActivity
import com.alvenor.utils.dorrodor.DorroDor

class DorroDorEvaluator(
    val activity: NativeDriverPromptActivity,
    val policyId: String,
    val policyArgs: String,
    val callback: () -> Unit
) : (() -> Unit) {
    override fun invoke() {
        val access: DorroDor = activity.dorroDor
        access.evaluate(
            policyId,
            policyArgs,
            activity.getCallingPackage(),
            EvaluationCallback(0, this),
            EvaluationCallback(1, this),
            DorroDorErrorLogger(this)
        );
    }
}
