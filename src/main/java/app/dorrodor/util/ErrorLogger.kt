/*
 * Shared failure listener for Play services tasks that receives the failed task's exception.
 */
package app.dorrodor.util

import java.lang.Exception

object ErrorLogger: com.google.android.gms.tasks.OnFailureListener {
    override fun onFailure(exception: Exception) {
        exception.localizedMessage
    }
}
