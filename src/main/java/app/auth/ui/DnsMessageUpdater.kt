/*
 * Counterpart of DnsAddressUpdater: on the UI thread it clears the DNS checkbox and shows the
 * message instead of an address. Whichever updater runs last decides what is shown.
 */
package app.auth.ui

import android.widget.CheckBox
import android.widget.TextView
import com.alvenor.authenticator.R

class DnsMessageUpdater(private val caller : DnsMessageCallback, private val message : String) : Runnable {
    override fun run() {
        val checkbox : CheckBox = caller.fragment.requireView().findViewById(R.id.checkbox_ping_dns)
        checkbox.isChecked = false
        val description : TextView = caller.fragment.requireView().findViewById(R.id.checkbox_ping_dns_description)
        description.text = message

    }
}
