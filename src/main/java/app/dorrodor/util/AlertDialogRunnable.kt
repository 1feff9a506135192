package app.dorrodor.util

import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CountDownLatch

class AlertDialogRunnable(
    val owner: AlertDialogOwner,
    val latch: CountDownLatch,
): Runnable {
    override fun run() {
        val alertDialogBuilder = AlertDialog.Builder(owner.outer.context)
        alertDialogBuilder.setTitle(owner.title)
        alertDialogBuilder.setMessage(owner.message)
        // Not cancelable, so the latch is released only by the ok button and waiting threads block
        // until the user presses it.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setPositiveButton("ok") { dialogInterface, _ ->
            dialogInterface.dismiss()
            latch.countDown()
        }
        alertDialogBuilder.show()
    }
}
