/*
 * Shows whether the client certificate chain verifies against the configured CA. onViewCreated
 * passes the "ca" value and the "pkinit_certificate_alias" value to a CertificateChainLoader on a
 * new thread. applyChainResult describes and verifies a chain, then posts the outcome to the UI
 * thread: a checked box on success, CertChainCheckboxUpdater otherwise.
 */
package app.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.auth.prompt.CertificateChains
import ch.papers.alvenor.MainApplication
import com.alvenor.authenticator.R
import java.security.cert.X509Certificate

/**
 * Checks the CA certificates of the managed configuration and the client certificate chain. The
 * loading runs on its own thread because the KeyChain calls block.
 */
class CertificateTroubleshootFragment : Fragment() {

    override fun onResume() {
        super.onResume()
        // The title is set on every resume, so it comes back when the fragment returns to the
        // front.
        activity?.setTitle(R.string.title_certificate_troubleshoot)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_certificate_troubleshooting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val configuration = MainApplication.configuration
        // A new thread starts each time the view is created, so a recreated view loads the chain
        // again.
        Thread(
            CertificateChainLoader(
                this,
                configuration.readString("ca"),
                configuration.readString("pkinit_certificate_alias")
            )
        ).start()
    }

    companion object {
        /**
         * Verifies the chain of rootCert against chain and shows its description. May be called
         * off the UI thread; the views are updated on it.
         */
        fun applyChainResult(fragment: CertificateTroubleshootFragment, rootCert: X509Certificate, chain: List<X509Certificate>) {
            try {
                // The description is built before verification so both outcomes can show it; if
                // building it throws, the catch below reports that exception instead.
                val description = CertificateChains.describeChain(rootCert, chain)
                if (CertificateChains.verifyChain(rootCert, chain)) {
                    // If the fragment is detached, activity is null and the update is dropped;
                    // requireView inside the block throws if the view is gone by the time the
                    // block runs.
                    fragment.activity?.runOnUiThread {
                        fragment.requireView().findViewById<CheckBox>(R.id.certificateChainVerificationCheckbox).isChecked = true
                        fragment.requireView().findViewById<TextView>(R.id.certificateChainVerificationCheckboxDescription).text = description
                    }
                } else {
                    fragment.activity?.runOnUiThread(CertChainCheckboxUpdater(fragment, description))
                }
            } catch (ex: Exception) {
                // verify throws when a signature does not match its issuer's key
                fragment.activity?.runOnUiThread(
                    CertChainCheckboxUpdater(fragment, "Chain verification failed with this exception: ${ex.message}\n")
                )
            }
        }
    }
}
