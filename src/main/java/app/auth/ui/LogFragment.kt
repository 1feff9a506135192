/*
 * Shows one of two log files from the app's files directory, krb5.log or logcat.log. Menu actions
 * switch between them, clear both, copy the text or mail it. The text is loaded off the UI thread:
 * readLogFile starts a LogLoader thread, the logcat action starts a LogcatDumper thread, and
 * showLogText posts a LogTextUpdater back to the UI thread. The menu item fields are lateinit and
 * are only set in onCreateOptionsMenu. loadKrb5Log and the menu handlers therefore need the menu
 * to exist first, and creating the menu also starts the first krb5 load.
 */
package app.auth.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import ch.papers.alvenor.MainApplication
import com.alvenor.authenticator.R
import java.io.File

class LogFragment : Fragment() {

    /**
     * Package the mail intent is limited to, read from the configuration key email_intent with an
     * empty default.
     */
    lateinit var mailPackage : String
    /**
     * These four items are assigned in onCreateOptionsMenu; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mailItem : MenuItem
    lateinit var clearItem : MenuItem
    lateinit var krb5Item  : MenuItem
    lateinit var logcatItem : MenuItem

    companion object {

        @JvmStatic
        fun readLogFile(fragment: LogFragment, filename : String) {
            // Each call starts its own LogLoader thread and keeps no reference to it, so it cannot
            // be joined or cancelled from here.
            val logFile = File(filename)
            val loader = Thread(LogLoader(fragment, logFile))
            loader.start()
        }

        @JvmStatic
        fun showLogText(logFragment: LogFragment, text: String, hasContent: Boolean) {
            // Views may only be changed on the UI thread; nothing is shown once the fragment is no
            // longer attached.
            logFragment.activity?.runOnUiThread(
                LogTextUpdater(logFragment, text, hasContent)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called, and the lateinit menu items and the
        // first krb5 load depend on it.
        setHasOptionsMenu(true)
        val config = MainApplication.configuration
        mailPackage = config.readString("email_intent", "")
    }

    private fun loadKrb5Log() {
        activity?.title = "krb5 Log"
        // Only the log not currently shown is offered in the menu: krb5 view hides the krb5 item
        // and shows the logcat item.
        krb5Item.isVisible = false
        logcatItem.isVisible = true
        // Called from the UI thread, runOnUiThread runs LogShowLoading at once, so the loading
        // state is set before the reader thread starts.
        activity!!.runOnUiThread(LogShowLoading(this))
        val krb5Path = context?.filesDir?.absolutePath + "/krb5.log"
        readLogFile(this, krb5Path)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.log, menu)
        // All four items must be assigned before loadKrb5Log below, which uses krb5Item and
        // logcatItem.
        mailItem = menu.findItem(R.id.action_mail)
        clearItem = menu.findItem(R.id.action_clear)
        krb5Item = menu.findItem(R.id.action_krb5)
        logcatItem = menu.findItem(R.id.action_logcat)
        activity!!.runOnUiThread(LogMenuUpdater(this))
        // The krb5 log is the default view and is reloaded each time the menu is created.
        loadKrb5Log()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_logging, container, false)
    }

    override fun onOptionsItemSelected(item : MenuItem) : Boolean {
        if (item.itemId == R.id.action_clear) {
            // delete both logs
            var logFilePath =
                context?.filesDir?.absolutePath + "/krb5.log"
            var logFile = File(logFilePath)
            // File.delete returns false for a missing file; the result is ignored, so clearing
            // when no log exists is harmless.
            logFile.delete()
            logFilePath = context?.filesDir?.absolutePath + "/logcat.log"
            logFile = File(logFilePath)
            logFile.delete()
            // reload krb5 log
            loadKrb5Log()
            return true
        }
        if (item.itemId == R.id.action_copy) {
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The app name serves as the clipboard label; the copied text is whatever the log view
            // currently shows.
            val label = getString(R.string.app_name)
            val log: TextView = requireView().findViewById(R.id.txtLog)
            val clip = ClipData.newPlainText(label, log.text);
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show()
            return true
        }
        if (item.itemId == R.id.action_krb5) {
            loadKrb5Log()
            return true
        }
        if (item.itemId == R.id.action_logcat) {
            // Mirror of loadKrb5Log, except the logcat text comes from a LogcatDumper thread given
            // the logcat.log path rather than from readLogFile.
            activity?.title = "Logcat"
            krb5Item.isVisible = true
            logcatItem.isVisible = false
            activity!!.runOnUiThread(LogShowLoading(this))
            val logcatPath = context?.filesDir?.absolutePath + "/logcat.log"
            val dumper = Thread(LogcatDumper(this, logcatPath))
            dumper.start()
            return true
        }
        if (item.itemId == R.id.action_mail) {
            try {
                val mail = Intent()
                mail.action = Intent.ACTION_SEND
                // The message is limited to mailPackage and carries the log view's current text as
                // its body.
                mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mail.type = "message/rfc822"
                mail.setPackage(mailPackage)
                mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject))
                val log: TextView = requireView().findViewById(R.id.txtLog)
                mail.putExtra(Intent.EXTRA_TEXT, log.text)
                startActivity(Intent.createChooser(mail, getString(R.string.send_mail)))
            } catch (nf: ActivityNotFoundException) {
                // Shown when no activity can handle the send intent.
                Toast.makeText(context, getString(R.string.no_mail), Toast.LENGTH_LONG).show()
            }
            return true
        }
        // Returning false leaves unhandled items to other handlers.
        return false
    }

}
