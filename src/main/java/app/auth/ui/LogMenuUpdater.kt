package app.auth.ui

import app.settings.ViewIds
import android.widget.TextView

internal class LogMenuUpdater(private val fragment: LogFragment) : Runnable {

    override fun run() {
        // Mail needs both a non-empty email target and log text, while Clear needs only log text.
        // This must run after the text is set.
        fragment.menuMail.isVisible =
                fragment.emailIntent.isNotEmpty() && fragment.requireView().findViewById<TextView>(
                ViewIds.txtLog
            ).text.isNotEmpty()
        fragment.menuClear.isVisible =
                fragment.requireView().findViewById<TextView>(ViewIds.txtLog).text.isNotEmpty()
    }
}
