/*
 * A shared dialog button listener that only dismisses the dialog.
 */
package app.auth.ui

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
