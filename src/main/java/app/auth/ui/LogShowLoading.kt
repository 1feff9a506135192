/*
 * Puts the log screen into its loading state: the progress bar is shown and the log text and both
 * empty-log views are hidden. This keeps earlier content and the empty-state hint out of sight
 * while a load runs. LogTextUpdater later reverses this.
 */
package app.auth.ui

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.alvenor.authenticator.R

internal class LogShowLoading(private val fragment: LogFragment) : Runnable {

    override fun run() {
        val loadingProgressBar = fragment.requireView().findViewById<ProgressBar>(R.id.loadingProgressBar)
        loadingProgressBar.visibility = View.VISIBLE
        val txtLog = fragment.requireView().findViewById<TextView>(R.id.txtLog)
        txtLog.visibility = View.GONE
        val txtEmptyLog = fragment.requireView().findViewById<TextView>(R.id.txtEmptyLog)
        txtEmptyLog.visibility = View.GONE
        val ivEmptyLog = fragment.requireView().findViewById<ImageView>(R.id.ivEmptyLog)
        ivEmptyLog.visibility = View.GONE
    }
}
