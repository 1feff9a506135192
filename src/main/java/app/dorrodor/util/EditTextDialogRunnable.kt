/*
 * Shows a non-cancelable dialog with the given EditText as its body; after "ok" counts the latch
 * down, a waiting thread can read what was typed.
 */
package app.dorrodor.util

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CountDownLatch

class EditTextDialogRunnable(
    val context: Context,
    val title: String,
    val message: String,
    val editText: EditText,
    val latch: CountDownLatch,
): Runnable {
    override fun run() {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setCancelable(false)
        // The EditText must not already have a parent, or showing the dialog throws.
        alertDialogBuilder.setView(editText)
        alertDialogBuilder.setPositiveButton("ok") { dialogInterface, _ ->
            dialogInterface.dismiss()
            latch.countDown()
        }
        alertDialogBuilder.show()
    }
}
