/*
 * Runs connectivity checks for the first configured KDC when the ping button is pressed.
 * runNetworkChecks first resets every result checkbox and description. It then starts separate
 * threads: a TCP probe to the KDC host and port, a DNS lookup of that host, and an SRV check if
 * configuration enables it. Each worker reports through a callback that posts an updater to the UI
 * thread, so views are only changed there and results may arrive in any order.
 */
package app.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.config.DnsLookupTask
import app.config.TcpProbeTask
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import com.alvenor.authenticator.R

class NetworkTroubleshootFragment : Fragment() {

    override fun onResume() {
        super.onResume()
        activity?.setTitle(R.string.title_network_troubleshoot)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_network_troubleshooting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val btnPing: Button = view.findViewById(R.id.btnPing)
        btnPing.setOnClickListener {
            runNetworkChecks()
        }
    }

    /**
     * Triggered by ping button
     */
    private fun runNetworkChecks() {
        // The button is hidden while checks run, so a second press cannot start overlapping
        // checks.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE // show
        requireView().findViewById<TextView>(R.id.txtPing).visibility = View.GONE // hide
        requireView().findViewById<Button>(R.id.btnPing).visibility = View.GONE // hide
        requireView().findViewById<CheckBox>(R.id.checkbox_ping_dns).setChecked(false)
        requireView().findViewById<CheckBox>(R.id.checkbox_ping_connect).setChecked(false)
        requireView().findViewById<CheckBox>(R.id.checkbox_ping_kdc).setChecked(false)
        requireView().findViewById<CheckBox>(R.id.srvEntriesCheckBox).setChecked(false)
        requireView().findViewById<TextView>(R.id.checkbox_ping_dns_description).setText("")
        requireView().findViewById<TextView>(R.id.checkbox_ping_connect_description).setText("")
        requireView().findViewById<TextView>(R.id.checkbox_ping_kdc_description).setText("")
        requireView().findViewById<TextView>(R.id.srvEntriesTextView).setText("")

        val config = MainApplication.configuration
        // The kdc setting is a comma-separated list and only its first entry is checked; with no
        // entries, an empty string is passed to hostOf.
        val kdcList = KerberosConfig.splitValues(config.readString("kdc", ""), ",")
        val firstKdc = kdcList.firstOrNull() ?: ""
        val kdcHost = KerberosConfig.StpConfigStore.hostOf(firstKdc)
        // Default Kerberos port; "kdc.host:750" gives 750. A non-numeric suffix after the last
        // colon keeps the default.
        var port =88
        if (firstKdc.contains(':')) {
            port = firstKdc.split(":").last().toIntOrNull() ?: port
        }
        val pingKdcCb = PingConnectCallback(this)
        // The probe runs on its own thread, and PingConnectCallback moves its result back to the
        // UI thread.
        val task = Thread(TcpProbeTask(kdcHost, port, pingKdcCb))
        task.start()

        // DNS
        val dnsAddressCb = DnsAddressCallback(this)
        val dnsMessageCb = DnsMessageCallback(this)
        // The DNS lookup uses the same host as the TCP probe and reports success and failure
        // through two separate callbacks.
        val dnsTask = Thread(DnsLookupTask(dnsAddressCb, kdcHost, dnsMessageCb))
        dnsTask.start()

        // SRV
        if (MainApplication.configuration.readBoolean("is_srv_lookup_enabled", false)) {
            val srvTask = Thread(SrvCheckTask(this))
            srvTask.start()
        } else {
            // With SRV lookup disabled, no thread is started and the SRV row is filled in at once.
            activity?.runOnUiThread(SrvDisabledUpdater(this))
        }
    }
}
