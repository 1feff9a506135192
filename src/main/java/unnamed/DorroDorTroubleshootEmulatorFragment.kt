package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import ch.papers.alvenor.MainApplication
import com.alvenor.authenticator.R
import app.config.Constants
import com.alvenor.utils.dorrodor.DorroDor

class DorroDorTroubleshootEmulatorFragment :
        DorroDorTroubleshootFragment() {
    public override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_smart_access_emulate, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val spinnerAdapter: ArrayAdapter<Constants.Operation> =
                ArrayAdapter<Constants.Operation>(context!!, android.R.layout.simple_spinner_dropdown_item, Constants.Operation.values())
        val actionSpinner: Spinner = view.findViewById(R.id.spAction)
        actionSpinner.adapter = spinnerAdapter
        view.findViewById<Button>(R.id.btnTrigger).setOnClickListener {
            // A new DorroDor is built on every click, so each evaluation sees the current
            // license check and authenticator source.
            val dorroDor: DorroDor = DorroDor(requireActivity(), MainApplication.configuration, MainApplication.authenticatorSource)
            // Set only after the error text is posted on the UI thread. The deny callback checks
            // it first, so a later Deny does not overwrite an error already shown.
            var errorShown = false
            // The adapter holds only Operation values, so the cast holds. Only
            // the enum's name is passed on.
            dorroDor.evaluate((requireView().findViewById<Spinner>(R.id.spAction).selectedItem as Constants.Operation).name, requireView().findViewById<EditText>(R.id.etResource).text.toString(), requireView().findViewById<EditText>(R.id.etRequestingPackageName).text.toString(), fun() {
                // Results may arrive off the UI thread. They are posted there, and skipped if the
                // fragment is no longer attached to an activity or has no view by then.
                activity?.let({
                    (it).runOnUiThread ({
                        view?.findViewById<TextView>(R.id.txtEvaluationResult)?.setText("Evaluation result: Allow")
                    })
                })
            }
                    , fun() {
                if (!errorShown) {
                    activity?.let({
                        (it).runOnUiThread ({
                            view?.findViewById<TextView>(R.id.txtEvaluationResult)?.setText("Evaluation result: Deny")
                        })
                    })
                }
            }
                    , fun(message: String) {
                activity?.let({
                    (it).runOnUiThread ({
                        errorShown = true
                        view?.findViewById<TextView>(R.id.txtEvaluationResult)?.setText("Evaluation result: Error " + message)
                    })
                })
            }
            )
        }
    }

    override fun getTitle(): String {
        return "Emulate"
    }
}
