/*
 * Shows the Kerberos configuration text and lets the user edit, save or reset it through the
 * options menu. onStart calls KerberosConfig.load with ConfigReloadAction, which fills the
 * read-only TextView on the UI thread. Edit mode is not kept in a field: it is read from whether
 * the EditText is visible. setEditMode and onPrepareOptionsMenu must therefore agree on which of
 * the two views is shown. The menu exists only while the is_configuration_editable setting is
 * true, and that setting defaults to true.
 */
package app.auth.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import com.alvenor.authenticator.R

class ConfigFragment : Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        activity?.setTitle(R.string.title_config)
    }

    override fun onStart() {
        super.onStart()
        // The text is reloaded on every start, so it shows the stored configuration each time this
        // screen returns. ConfigReloadAction moves the view update onto the UI thread.
        KerberosConfig.load(ConfigReloadAction(this))
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_config, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The edit menu is only offered while the configuration may be edited
        setHasOptionsMenu(MainApplication.configuration.readBoolean("is_configuration_editable", true))
    }

    /**
     * Swaps which of the EditText and the TextView is visible. The other one becomes GONE, so
     * exactly one of the two shows.
     */
    fun setEditMode(editMode: Boolean) {

        if (editMode) {
            val etKrb5Config = requireView().findViewById<EditText>(R.id.etKrb5config)
            etKrb5Config.visibility = View.VISIBLE
            val txtKrb5config = requireView().findViewById<TextView>(R.id.txtKrb5config)
            txtKrb5config.visibility = View.GONE
        } else {
            val etKrb5Config = requireView().findViewById<EditText>(R.id.etKrb5config)
            etKrb5Config.visibility = View.GONE
            val txtKrb5config = requireView().findViewById<TextView>(R.id.txtKrb5config)
            txtKrb5config.visibility = View.VISIBLE
        }
        // Makes onPrepareOptionsMenu run again, so the Edit and Save items swap visibility to
        // match the new mode.
        activity?.invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.config, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val editItem = menu.findItem(R.id.action_edit)
        val saveItem = menu.findItem(R.id.action_save)
        val etKrb5Config = requireView().findViewById<EditText>(R.id.etKrb5config)
        // A visible editor means edit mode: Save is shown and Edit is hidden, otherwise the
        // reverse. findItem results are null-checked in case the menu lacks an item.
        val editMode = etKrb5Config.visibility == View.VISIBLE
        editItem?.setVisible(!editMode)
        saveItem?.setVisible(editMode)
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> {
                val etKrb5Config = requireView().findViewById<EditText>(R.id.etKrb5config)
                val txtKrb5config = requireView().findViewById<TextView>(R.id.txtKrb5config)
                // Fills the editor with the text currently shown, so editing starts from the
                // loaded configuration.
                etKrb5Config.setText(txtKrb5config.text, TextView.BufferType.EDITABLE)
                setEditMode(true)
                return true
            }
            R.id.action_save -> {
                // The edited text is saved first, then copied into the read-only view directly
                // instead of being loaded again.
                KerberosConfig.save(requireView().findViewById<EditText>(R.id.etKrb5config).text.toString())
                val txtKrb5config = requireView().findViewById<TextView>(R.id.txtKrb5config)
                val etKrb5Config = requireView().findViewById<EditText>(R.id.etKrb5config)
                txtKrb5config.text = etKrb5Config.text
                setEditMode(false)
                return true
            }
            R.id.action_reset -> {
                // The dialog needs a context, so a fragment without one throws here.
                val context = context ?: throw NullPointerException()
                val dialog = AlertDialog.Builder(context).create()

                dialog.setMessage(getString(R.string.reset_configuration))

                dialog.setButton(
                        DialogInterface.BUTTON_POSITIVE, getString(R.string.reset),
                        DialogInterface.OnClickListener { _, _ ->
                            KerberosConfig.reset()
                            // After the reset, reloading through ResetConfigReloadAction refreshes
                            // the text and also switches back out of edit mode.
                            KerberosConfig.load(ResetConfigReloadAction(this))
                        })

                dialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                        DismissClickListener)

                dialog.show()
                return true
            }
        }

        // Any other item id falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
