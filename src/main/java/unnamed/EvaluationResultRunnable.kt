package unnamed

import android.widget.TextView
import app.settings.ViewIds

class EvaluationResultRunnable(val owner: EvaluationResultOwner): Runnable {
    /**
     * Updates a view, so it must be posted to the UI thread.
     */
    override fun run() {
        owner.outer.outer.requireView().findViewById<TextView>(ViewIds.txtEvaluationResult).text = "Evaluation result: Accept"
    }
}
