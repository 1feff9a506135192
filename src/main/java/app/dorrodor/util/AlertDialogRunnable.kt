/*
 * Shows a non-cancelable alert whose "ok" button dismisses it and counts down the latch, which
 * releases a thread blocked on that latch.
 */
package app.dorrodor.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CountDownLatch

class AlertDialogRunnable(
    val context: Context,
    val title: String,
    val message: String,
    val latch: CountDownLatch,
): Runnable {
    override fun run() {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        // Without this, back or an outside tap could close the dialog without counting down the
        // latch.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setPositiveButton("ok") { dialogInterface, _ ->
            dialogInterface.dismiss()
            latch.countDown()
        }
        alertDialogBuilder.show()
    }
}
