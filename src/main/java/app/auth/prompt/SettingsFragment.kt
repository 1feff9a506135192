/*
 * Base preference screen that shows each preference's current value as its summary.
 * SharedPreferences is obtained in onCreate. The change listener is registered in onResume and
 * removed in onPause, so summaries update on changes only while the fragment is resumed. onResume
 * also refreshes every top-level preference once. Checkboxes are the exception: their checked
 * state is copied from the app configuration instead.
 */
package app.auth.prompt

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import ch.papers.alvenor.MainApplication

internal abstract class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    protected var sharedPreferences: SharedPreferences? = null

    override fun onPause() {
        // The !! relies on onCreate having set the field, which the fragment lifecycle always runs
        // before onPause and onResume.
        sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)

        val pgScr = preferenceScreen
        val count = pgScr.preferenceCount
        // Only direct children of the screen are visited, so preferences nested inside a category
        // are not refreshed here.
        for (i in 0 until count) {
            val pref = pgScr.getPreference(i)
            updateSummary(pref)
        }
    }

    fun updateSummary(pref: Any) {
        if (pref is EditTextPreference) {
            // Keys containing "password" in any case are masked, so a 6-character text becomes
            // "******", and the return skips the plain-text summary below; a null text falls
            // through and leaves the summary as it was.
            if (pref.key.lowercase().contains("password")) {
                pref.text?.let {
                    pref.summary = "*".repeat(it.length)
                    return
                }
            }
            if (!pref.text.isNullOrEmpty()) pref.summary = pref.text
        } else if (pref is ListPreference) {
            try {
                pref.summary = pref.value
            } catch (e: RuntimeException) {
                e.fillInStackTrace()
            }
        } else if (pref is MultiSelectListPreference) {
            // Shows the selection as, for example, "[a, b]", in the set's iteration order.
            pref.summary = pref.values.toTypedArray().contentToString()
        } else if (pref is CheckBoxPreference) {
            try {
                // The checked state comes from the configuration, not SharedPreferences, and is
                // false when absent.
                pref.isChecked = MainApplication.configuration.readBoolean(pref.key, false)
            } catch (e: RuntimeException) {
                e.fillInStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String) {
        // Keys that have no matching preference on this screen are ignored.
        findPreference<Preference>(key)?.let { updateSummary(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
