/*
 * Reads the log file, whose lines are held in a list bounded to 1000 entries. It joins them into
 * newline-ended text, passes that text to LogFragment.showLogText, and then refreshes the menu
 * items on the UI thread.
 */
package app.auth.ui

import app.auth.prompt.BoundedLinkedList
import java.io.File

internal class LogLoader(private val fragment: LogFragment, private val logFile: File) : Runnable {

    override fun run() {
        val result = BoundedLinkedList<String>(1000)
        var text = ""
        if (logFile.exists()) {
            logFile.bufferedReader().useLines { lines -> lines.forEach { result.add(it) } }
            for (line in result) {
                text += line + "\n"
            }
        }


        // A missing or empty file gives empty text, which selects the empty-log state.
        val hasContent = text.isNotEmpty()

        LogFragment.showLogText(fragment, text, hasContent)

        // Runs after the text update; skipped if the fragment has no activity.
        fragment.activity?.runOnUiThread(LogMenuUpdater(fragment))
    }

}
