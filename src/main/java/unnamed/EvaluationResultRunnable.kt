package unnamed

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alvenor.authenticator.R

class EvaluationResultRunnable(val fragment: Fragment): Runnable {
    /**
     * Updates a view, so it must be posted to the UI thread; a page whose view is gone is skipped.
     */
    override fun run() {
        fragment.view?.findViewById<TextView>(R.id.txtEvaluationResult)?.text = "Evaluation result: Accept"
    }
}
