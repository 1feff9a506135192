/*
 * Troubleshoot page that shows the current DorroDorContext, serialized to JSON, in an editable
 * text field. The JSON is rebuilt from the fragment's context and the application configuration on
 * each resume and whenever the refresh action view is clicked.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import ch.papers.alvenor.MainApplication
import com.alvenor.authenticator.R
import com.alvenor.utils.dorrodor.DorroDorContext

class ContextFragment : DorroDorTroubleshootFragment() {
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTitle(): String {
        return "Context"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_smart_access_context, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true) // Needed for this fragment to display a menu
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: android.view.MenuInflater,
    ) {
        inflater.inflate(R.menu.refresh, menu)

        val item: MenuItem? = menu.findItem(R.id.action_refresh)
        if (item != null) {
            // A click on a custom action view does not reach onOptionsItemSelected, so the refresh
            // handler is attached to the view itself.
            val refreshButton = item.actionView
            if (refreshButton != null) {
                refreshButton.setOnClickListener {
                    refreshContext()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The logout item is consumed without any action.
            R.id.action_logout -> {
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()

        // Refreshing here keeps the shown context current after returning to the page.
        refreshContext()
    }

    fun refreshContext() {
        // Needs both an attached context and a created view, and calling it without either throws.
        val dorroDorContext = DorroDorContext(
            context = this.context!!,
            configuration = MainApplication.configuration,
        )

        requireView().findViewById<EditText>(R.id.etCurrentContext).setText(dorroDorContext.toJson())
    }
}
