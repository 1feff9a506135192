/*
 * A Runnable that unchecks the certificate chain verification checkbox in
 * CertificateTroubleshootFragment and replaces its description with the given text. It touches
 * views, so it must run on the UI thread.
 */
package app.auth.ui

import android.widget.CheckBox
import android.widget.TextView
import com.alvenor.authenticator.R

internal class CertChainCheckboxUpdater(
    private val fragment: CertificateTroubleshootFragment,
    private val text: String
) : Runnable {

    override fun run() {
        val certificateChainVerification =
            fragment.requireView().findViewById<CheckBox>(R.id.certificateChainVerificationCheckbox)
        certificateChainVerification.isChecked = false
        val certChainDescription =
            fragment.requireView().findViewById<TextView>(R.id.certificateChainVerificationCheckboxDescription)
        certChainDescription.text = text
    }
}
