package unnamed

import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import ch.papers.alvenor.MainApplication
import com.alvenor.authenticator.R

class ConfigFragment : DorroDorTroubleshootFragment() {
    /**
     * Set in onViewCreated and read by reset, so that action must not run before the view exists.
     */
    lateinit var initialRulesPayload: String

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTitle(): String {
        return "Config"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_smart_access_config, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true) // Needed for this fragment to display a menu
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: android.view.MenuInflater,
    ) {
        inflater.inflate(R.menu.config, menu)
    }

    /**
     * Toggles between view mode and edit mode.
     *
     * In view mode: a TextView shows the rules, the menu shows "edit".
     * In edit mode: an EditText allows typing, the menu shows "save".
     */
    fun setEditMode(editing: Boolean) {
        if (editing) {
            // Switch to edit mode
            requireView().findViewById<TextView>(R.id.txtConfig).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.etConfig).visibility = View.VISIBLE
        } else {
            // Switch to view mode
            requireView().findViewById<TextView>(R.id.txtConfig).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.etConfig).visibility = View.GONE
        }

        // This causes onPrepareOptionsMenu to be called, which updates
        // the visibility of the "edit" and "save" menu items.
        activity?.invalidateOptionsMenu()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val encodedRulesPayload = MainApplication.configuration.readString("smart_access_rules", "")

        // Stored rules are Base64 of UTF-8 text, e.g. "YQ==" gives "a". Any decode failure shows
        // an empty string instead of failing.
        initialRulesPayload = try {
            String(Base64.decode(encodedRulesPayload, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }

        // Initially display rules in TextView (view mode)
        requireView().findViewById<TextView>(R.id.txtConfig).text = initialRulesPayload
        // Prefilled so entering edit mode starts from the stored rules.
        requireView().findViewById<EditText>(R.id.etConfig).setText(initialRulesPayload)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Base64.DEFAULT wraps lines and appends a newline; decoding in onViewCreated accepts
            // that form.
            R.id.action_save -> {
                // User finished editing. Store edited rules, switch back to view mode.

                MainApplication.configuration.writeString(
                    key = "smart_access_rules",
                    value = Base64.encodeToString(requireView().findViewById<EditText>(R.id.etConfig).text.toString().toByteArray(Charsets.UTF_8), Base64.DEFAULT),
                )

                // Transfer text from EditText to TextView, then switch to view mode
                requireView().findViewById<TextView>(R.id.txtConfig).text = requireView().findViewById<EditText>(R.id.etConfig).text.toString()
                setEditMode(false)
                true
            }

            R.id.action_edit -> {
                // Switch to edit mode
                setEditMode(true)
                true
            }

            // initialRulesPayload is not updated on save, so this discards every save made since
            // the view was created.
            R.id.action_reset -> {
                // Restore the rules loaded when the view was created and switch to view mode
                MainApplication.configuration.writeString(
                    key = "smart_access_rules",
                    value = Base64.encodeToString(initialRulesPayload.toByteArray(Charsets.UTF_8), Base64.DEFAULT),
                )
                requireView().findViewById<EditText>(R.id.etConfig).setText(initialRulesPayload)
                requireView().findViewById<TextView>(R.id.txtConfig).text = initialRulesPayload
                setEditMode(false)
                true
            }

            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val editItem = menu.findItem(R.id.action_edit)
        val saveItem = menu.findItem(R.id.action_save)

        // Edit mode is read from EditText visibility, so setEditMode must change visibility before
        // invalidating the menu.
        val editing = requireView().findViewById<EditText>(R.id.etConfig).visibility == View.VISIBLE

        editItem?.isVisible = !editing
        saveItem?.isVisible = editing
    }
}
