/*
 * Shows the loaded log text and ends the loading state that LogShowLoading started. The progress
 * bar is always hidden. Then either the log view or the empty-log text and image become visible,
 * depending on hasContent.
 */
package app.auth.ui

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.alvenor.authenticator.R

internal class LogTextUpdater(
    private val fragment: LogFragment,
    private val text: String,
    private val hasContent: Boolean,
) : Runnable {

    override fun run() {
        val txtLog = fragment.requireView().findViewById<TextView>(R.id.txtLog)
        // The text is set even when it is empty, so old content never stays behind in the hidden
        // view.
        txtLog.text = text
        val loadingProgressBar = fragment.requireView().findViewById<ProgressBar>(R.id.loadingProgressBar)
        loadingProgressBar.visibility = View.GONE
        if (hasContent) {
            txtLog.visibility = View.VISIBLE
            val txtEmptyLog = fragment.requireView().findViewById<TextView>(R.id.txtEmptyLog)
            txtEmptyLog.visibility = View.GONE
            val ivEmptyLog = fragment.requireView().findViewById<ImageView>(R.id.ivEmptyLog)
            ivEmptyLog.visibility = View.GONE
            // The scroll is posted so it runs after the new text is laid out. An immediate scroll
            // would use the old height and could stop short of the bottom.
            fragment.requireView().findViewById<ScrollView>(R.id.scrollView)
                .post(Runnable { fragment.requireView().findViewById<ScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_DOWN) })
        } else {
            txtLog.visibility = View.GONE
            val txtEmptyLog = fragment.requireView().findViewById<TextView>(R.id.txtEmptyLog)
            txtEmptyLog.visibility = View.VISIBLE
            val ivEmptyLog = fragment.requireView().findViewById<ImageView>(R.id.ivEmptyLog)
            ivEmptyLog.visibility = View.VISIBLE
        }
    }
}
