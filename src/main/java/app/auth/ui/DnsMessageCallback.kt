/*
 * Forwards a DNS message to the UI thread as a DnsMessageUpdater; nothing happens if the fragment
 * is detached.
 */
package app.auth.ui

class DnsMessageCallback(val fragment: NetworkTroubleshootFragment) : (String) -> Unit {
    override fun invoke(message: String) {
        fragment.activity?.runOnUiThread(DnsMessageUpdater(this, message))
    }
}
