/*
 * When the dialog is canceled, it passes an empty string to the callback first, then has the
 * prompt activity show the user-canceled message with code 2 and finish.
 */
package app.auth.prompt

import android.content.DialogInterface
import ch.papers.alvenor.utils.NativeDriverPromptActivity
import com.alvenor.authenticator.R

internal class CancelPromptListener(
        private val activity: NativeDriverPromptActivity,
        private val callback: (String) -> Unit
) : DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface) {
        callback("")
        val message = activity.getString(R.string.user_canceled)
        activity.informAboutErrorAndFinish(
                message, 2
        )
    }
}
