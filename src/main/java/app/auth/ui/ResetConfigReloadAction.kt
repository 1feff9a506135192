/*
 * A callback after a reset that refreshes the configuration and leaves edit mode on the UI thread.
 */
package app.auth.ui

internal class ResetConfigReloadAction(val fragment: ConfigFragment) : Function0<Unit> {

    private val activity get() = fragment.activity

    override fun invoke() {
        activity?.runOnUiThread(KrbConfigReloadTask(this))
    }
}
