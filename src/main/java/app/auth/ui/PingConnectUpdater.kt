/*
 * Shows the result of one KDC probe on the fragment of the PingConnectCallback.
 */
package app.auth.ui

import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import com.alvenor.authenticator.R

/**
 * Runs on the UI thread: 0 ticks the connect and KDC checks, 1 clears them. The probe is over
 * either way, so the progress bar is hidden. requireView throws if the view is gone.
 */
class PingConnectUpdater(private val result: Int, private val callback: PingConnectCallback) : Runnable {
    override fun run() {
        val view = callback.fragment.requireView()
        // Only 0 counts as connected; any other result, such as 2, clears both boxes and shows the
        // failure texts.
        val connected = result == 0
        view.findViewById<CheckBox>(R.id.checkbox_ping_connect).isChecked = connected
        view.findViewById<TextView>(R.id.checkbox_ping_connect_description).text =
            if (connected) "TCP connection to the KDC established" else "TCP connection to the KDC failed"
        // The KDC row follows the same flag as the TCP row, so the two rows always agree.
        view.findViewById<CheckBox>(R.id.checkbox_ping_kdc).isChecked = connected
        view.findViewById<TextView>(R.id.checkbox_ping_kdc_description).text =
            if (connected) "KDC is reachable" else "KDC is not reachable"
        view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }
}
