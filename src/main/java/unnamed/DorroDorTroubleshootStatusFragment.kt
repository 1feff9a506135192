/*
 * Shows a troubleshooting page with the outcome of evaluating the stored access rules for the
 * authenticator-open operation. onViewCreated builds a DorroDor from the activity, the
 * application's configuration and its authenticator source, then hands it three callbacks: accept,
 * deny, and error with a message. setUserVisibleHint runs the same evaluation again whenever the
 * pager shows the page, so each showing starts a fresh DorroDor and a fresh result.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.config.Constants
import ch.papers.alvenor.MainApplication
import com.alvenor.authenticator.R
import com.alvenor.utils.dorrodor.DorroDor

class DorroDorTroubleshootStatusFragment : DorroDorTroubleshootFragment() {

    override fun getTitle(): String {
        return "Status"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching: the container only supplies layout parameters, and the
        // fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_smart_access_status, container, false)
    }

    // The pager tells the page that becomes the one shown: evaluate again, the rules may have been saved since.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before the view exists nothing runs here, because onViewCreated does the first
        // evaluation itself; this call passes a null state bundle.
        if (isVisibleToUser) view?.let { onViewCreated(it, null) }
    }

    /**
     * Evaluates the stored rules for opening the authenticator, once the view is made and again
     * whenever its page is shown. Results may arrive off the UI thread; they are posted there,
     * and dropped once the fragment is detached or its view is gone.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val dorroDor = DorroDor(requireActivity(), MainApplication.configuration, MainApplication.authenticatorSource)
        dorroDor.evaluate(Constants.Operation.AUTHENTICATOR_OPEN.name, "", "", {
            // Acceptance is rendered by EvaluationResultRunnable, which is given the fragment,
            // while deny and error write the result text inline.
            activity?.runOnUiThread(EvaluationResultRunnable(this))
        }, {
            activity?.runOnUiThread {
                view?.findViewById<TextView>(R.id.txtEvaluationResult)?.text = "Evaluation result: Deny"
            }
        }, { message ->
            activity?.runOnUiThread {
                view?.findViewById<TextView>(R.id.txtEvaluationResult)?.text = "Evaluation result: Error " + message
            }
        })
    }
}
