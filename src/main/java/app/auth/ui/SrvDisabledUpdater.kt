/*
 * On the UI thread, fills the SRV row when SRV lookup is disabled. It shows an explanatory message
 * and ticks the checkbox, so the check reads as done rather than pending.
 */
package app.auth.ui

import android.widget.CheckBox
import android.widget.TextView
import com.alvenor.authenticator.R

class SrvDisabledUpdater(private val fragment: NetworkTroubleshootFragment) : Runnable {
    override fun run() {
        fragment.requireView().findViewById<TextView>(R.id.srvEntriesTextView).setText("nothing to do here. SRV lookup is not enabled in config.")
        fragment.requireView().findViewById<CheckBox>(R.id.srvEntriesCheckBox).setChecked(true)
    }
}
