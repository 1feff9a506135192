/*
 * Button listener that reads the username field from the prompt view. A non-blank name goes to the
 * callback and dismisses the dialog, while a blank one cancels it instead.
 */
package app.auth.prompt

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.alvenor.authenticator.R

class UsernameClickListener(
        private val promptView: View,
        private val callback: (String) -> Unit
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {

        val username = promptView.findViewById<EditText>(R.id.userEditText).text.toString()
        if (!username.isBlank()) {
            callback(username)
            di.dismiss()
        } else {
            di.cancel()
        }
    }
}
