/*
 * Shows msg as a long toast, then finishes the activity. The result is always RESULT_OK, whatever
 * rc is, and rc is passed back under RESPONSE_NATIVE_RESULT.
 */
package app.auth.prompt

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import ch.papers.alvenor.utils.NativeDriverPromptActivity

class ToastAndFinishTask(private val activity: NativeDriverPromptActivity, private val msg: String, private val rc: Int): Runnable{

    override fun run() {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        val data = Intent()
        data.putExtra("RESPONSE_NATIVE_RESULT", rc)
        activity.setResult(Activity.RESULT_OK, data)
        activity.finish()
    }
}
