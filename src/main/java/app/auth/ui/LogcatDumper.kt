package app.auth.ui

import java.io.IOException

internal class LogcatDumper(private val fragment: LogFragment, private val path: String) :
    Runnable {

    override fun run() {
        try {
            // readLogFile follows once logcat has finished writing the file. -t 500 limits the dump
            // to the last 500 lines.
            Runtime.getRuntime().exec("logcat -v time -t 500 -f $path").waitFor()
        } catch (e: IOException) {
            // If logcat fails to start, the error is only printed and the file is still read.
            e.printStackTrace()
        }
        LogFragment.readLogFile(fragment, path)

    }
}
