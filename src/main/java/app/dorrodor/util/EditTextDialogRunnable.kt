package app.dorrodor.util

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CountDownLatch

class EditTextDialogRunnable(
    val owner: EditTextDialogOwner,
    val editText: EditText,
    val latch: CountDownLatch,
): Runnable {
    override fun run() {
        val alertDialogBuilder = AlertDialog.Builder(owner.outer.context)
        alertDialogBuilder.setTitle(owner.title)
        alertDialogBuilder.setMessage(owner.message)
        alertDialogBuilder.setCancelable(false)
        // The EditText becomes the dialog's content view.
        alertDialogBuilder.setView(editText)
        // Cancel is disabled, so only this button releases the latch and a waiting thread blocks
        // until the user confirms.
        alertDialogBuilder.setPositiveButton("ok") { dialogInterface, _ ->
            dialogInterface.dismiss()
            latch.countDown()
        }
        alertDialogBuilder.show()
    }
}
