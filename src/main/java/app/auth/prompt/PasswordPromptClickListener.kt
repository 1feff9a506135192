/*
 * Handles a button press in a password dialog. It reads the typed text, passes a non-blank
 * password to the callback and dismisses the dialog, or cancels the dialog when the field is
 * blank.
 */
package app.auth.prompt

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.NativeDriverPromptActivity
import com.alvenor.authenticator.R

class PasswordPromptClickListener(
    val activity: NativeDriverPromptActivity,
    val promptView: View,
    val callback: (String)->Unit
    ) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val text = promptView.findViewById<EditText>(R.id.passwordEditText)
            .text
            .toString()
        // Remember password only for when the settings flag is set:
        if (text.isNotBlank()) {
            if (MainApplication.configuration.readBoolean("is_remember_password", false)) {
                activity.lastUsedPassword = text
            }
            callback(text)
            di.dismiss()
        } else {
            // Whitespace-only input also counts as blank, so it cancels the dialog without ever
            // reaching the callback.
            di.cancel()
        }
    }
}
