/*
 * Shows the mail item only when a mail package is set and the log view has text. Shows the clear
 * item whenever the log view has text.
 */
package app.auth.ui

import com.alvenor.authenticator.R
import android.widget.TextView

internal class LogMenuUpdater(private val fragment: LogFragment) : Runnable {

    override fun run() {
        fragment.mailItem.isVisible =
                fragment.mailPackage.isNotEmpty() && fragment.requireView().findViewById<TextView>(
                R.id.txtLog
            ).text.isNotEmpty()
        fragment.clearItem.isVisible =
                fragment.requireView().findViewById<TextView>(R.id.txtLog).text.isNotEmpty()
    }
}
