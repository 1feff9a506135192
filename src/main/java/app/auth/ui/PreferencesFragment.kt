/*
 * Shows the settings screen from R.xml.preferences and keeps it in step with stored configuration.
 * While resumed it listens for shared-preference changes: onResume registers the listener and
 * refreshes which entries are enabled, and onPause unregisters it. Whether an entry is enabled
 * depends on the is_settings_editable flag and on license restrictions. Changes to
 * Kerberos-related keys rewrite and reload the Kerberos configuration on a background thread and
 * copy the username into logged_in_username.
 */
package app.auth.ui

import android.content.SharedPreferences
import android.os.Bundle
import app.auth.prompt.SettingsFragment
import app.license.model.LicenseRestriction
import app.settings.KerberosConfig2
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import com.alvenor.authenticator.R

internal class PreferencesFragment : SettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }

    override fun onPause() {
        // Stops change callbacks while paused, matching the registration made in onResume.
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        val activity = activity
        if (activity != null) {
            activity.setTitle(R.string.title_settings)
        }
        preferenceManager.sharedPreferences
                .registerOnSharedPreferenceChangeListener(this)

        updatePreferencesEditable()
    }

    private fun updatePreferencesEditable() {
        // Settings are editable unless the flag is stored as false.
        val isEditable =  MainApplication.configuration.readBoolean("is_settings_editable", true)
                // Walks only the screen's direct children, index 0 through preferenceCount minus
                // 1.
                for (i in 0..preferenceScreen.preferenceCount - 1) {
                    val pref = preferenceScreen.getPreference(i)

                    pref.isEnabled = isEditable

                    // Settings restricted for the current license type stay disabled
                    if (KerberosConfig2.settingsDefaults.containsKey(pref.key)) {
                        val licenseRestriction = KerberosConfig2.settingsDefaults
                                .get(pref.key)!! as LicenseRestriction
                        val types = licenseRestriction.licenseTypes

                        // A listed license type disables the entry even when the screen is
                        // editable, because this check runs after the flag is applied.
                        if (types.contains(MainApplication.license.type)) {
                            pref.isEnabled = false
                        }
                    }
                    // Summaries are refreshed for every entry, enabled or not.
                    updateSummary(preferenceScreen.getPreference(i))
                }

    }


    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        super.onSharedPreferenceChanged(sharedPreferences, key)

        when (key) {
            "is_settings_editable" -> updatePreferencesEditable()

            "kpasswd_servers",
            "admin_servers",
            "username",
            "is_pkinit_enabled",
            "kdc",
            "rdns",
            "udp_preference_limit",
            "default_realm" -> Thread(Runnable {
                // Runs on a new thread so the config write and reload stay off the UI thread;
                // reload is handed NativeSyncAction, which calls NativeDriver.sync when invoked.
                KerberosConfig.writeConfig()
                KerberosConfig.reload(NativeSyncAction)


                // Keeps logged_in_username equal to username, the value AuthenticatorFlow reads
                // first; an unset username is written as empty.
                MainApplication.configuration.writeString("logged_in_username",
                        MainApplication.configuration.readString("username", ""))

            }).start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }
}
