/*
 * A load callback that refreshes the configuration text on the UI thread.
 */
package app.auth.ui

internal class ConfigReloadAction(val fragment: ConfigFragment) : Function0<Unit> {

    override fun invoke() {
        fragment.activity?.runOnUiThread(KrbConfigRefresher(this))
    }

}
