/*
 * Runs on the UI thread to mark the DNS check as passed. It ticks the DNS checkbox and shows the
 * address's toString form as its description. requireView throws if the fragment's view is already
 * gone.
 */
package app.auth.ui

import android.widget.CheckBox
import android.widget.TextView
import com.alvenor.authenticator.R
import java.net.InetAddress

class DnsAddressUpdater(private val caller : DnsAddressCallback, private val address: InetAddress) : Runnable {
    override fun run() {
        val checkbox : CheckBox = caller.fragment.requireView().findViewById(R.id.checkbox_ping_dns)
        checkbox.isChecked = true
        val description : TextView = caller.fragment.requireView().findViewById(R.id.checkbox_ping_dns_description)
        description.text = address.toString()
    }
}
