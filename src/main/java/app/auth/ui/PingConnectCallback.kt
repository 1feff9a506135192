/*
 * Turns the TCP probe's result into a PingConnectUpdater on the UI thread, passing code 0 for
 * success and 1 for failure.
 */
package app.auth.ui

class PingConnectCallback(val fragment: NetworkTroubleshootFragment) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        val ui = fragment.activity
        if (success)
            ui?.runOnUiThread(PingConnectUpdater(0, this))
        else
            ui?.runOnUiThread(PingConnectUpdater(1, this))
    }
}
