/*
 * Click handler that does nothing, so the button only closes the dialog.
 */
package app.auth.prompt

import android.content.DialogInterface

object EmptyClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
