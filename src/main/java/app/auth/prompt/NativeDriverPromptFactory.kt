/*
 * Turns each prompt from the Kerberos driver into a password dialog. The caller's thread posts the
 * dialog to the UI thread and then waits on a latch. The dialog's listeners release that latch
 * through a shared callback. Answers come back in the same order as the messages.
 */
package app.auth.prompt

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AlertDialog
import ch.papers.alvenor.utils.NativeDriverPromptActivity
import com.alvenor.authenticator.R
import java.util.concurrent.CountDownLatch

/**
 * Answers the Kerberos driver's prompts with password dialogs on the activity. promptUser blocks
 * the calling thread until each dialog is answered, so it must not be called on the UI thread.
 */
class NativeDriverPromptFactory(private val activity: NativeDriverPromptActivity) : PromptResponder {

    // The password last entered while remembering passwords is enabled.
    override val response: String
        get() = activity.lastUsedPassword ?: ""

    /**
     * One dialog per message, shown one after another. A cancelled dialog answers "" and finishes
     * the activity, so any later message is answered "" without a dialog.
     */
    override fun promptUser(banner: String, userPromptMessages: Array<String>, hidden: Boolean): Array<String> {
        // An empty message array returns an empty array and shows no dialog.
        return userPromptMessages.map { message ->
            var answer = ""
            // Each message gets a new latch, so it waits only for its own dialog.
            val latch = CountDownLatch(1)
            // PasswordPromptClickListener and CancelPromptListener both answer through this
            // callback, which stores the text before it counts down.
            val callback: (String) -> Unit = {
                answer = it
                latch.countDown()
            }
            activity.runOnUiThread {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                val promptView: View = activity.layoutInflater.inflate(R.layout.password_prompt_dialog, null)
                builder.setView(promptView)
                builder.setTitle(message)
                if (banner.isNotBlank()) builder.setMessage(banner)
                builder.setPositiveButton(R.string.ok, PasswordPromptClickListener(activity, promptView, callback))
                builder.setNegativeButton(R.string.cancel, CancelDialogClickListener)
                builder.setOnCancelListener(CancelPromptListener(activity, callback))

                // A finishing activity cannot show a window, so the message is answered "" at once
                // and the latch is still released.
                if (!activity.isFinishing) {
                    val dialog: Dialog = builder.create()
                    // The dialog is tracked so the activity's onStop can cancel it.
                    activity.openDialogs += dialog
                    dialog.show()
                } else {
                    callback("")
                }
            }
            // The latch's countDown happens-before await returns, so answer is visible here.
            latch.await()
            answer
        }.toTypedArray()
    }
}
