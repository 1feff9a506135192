/*
 * Button listener that cancels its dialog, which fires any cancel listener.
 */
package app.auth.prompt

import android.content.DialogInterface

internal object CancelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) { di.cancel() }
}
