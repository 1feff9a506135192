/*
 * Cancelling the username dialog, for example with the back button, reports the localized
 * user-cancelled message with code 1 and ends the prompt activity.
 */
package app.auth.prompt

import android.content.DialogInterface
import ch.papers.alvenor.utils.NativeDriverPromptActivity
import com.alvenor.authenticator.R

class CancelUsernamePromptListener(private val activity: NativeDriverPromptActivity) :
    DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        val errorMessage = activity.getString(R.string.user_canceled)
        activity.informAboutErrorAndFinish(
            errorMessage,
            1
        )
    }
}
