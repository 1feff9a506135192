/*
 * Gathers the certificates that a troubleshooting screen checks, and reports each step on that
 * screen's checkboxes. A single run() first parses the managed CA configuration. It then reads the
 * device key store for the configured alias, and opens the system key picker when no private key
 * comes back. Certificates build up in one list, configuration certificates first and the
 * key-store chain after them, and the list goes to
 * CertificateTroubleshootFragment.applyChainResult. View changes are handed to the activity's UI
 * thread as ChainStatusUpdate runnables, so run() is meant for a background thread, which
 * KeyChain.getPrivateKey requires.
 */
package app.auth.ui

import android.security.KeyChain
import android.security.KeyChainAliasCallback
import android.widget.CheckBox
import android.widget.TextView
import com.alvenor.authenticator.R
import app.auth.prompt.CertificateChains
import java.security.PrivateKey
import java.security.cert.X509Certificate

class CertificateChainLoader(certificateTroubleshootFragment: CertificateTroubleshootFragment, managedCaConfig: String, alias: String) : Runnable {
    val fragment = certificateTroubleshootFragment
    val managedCaConfig = managedCaConfig
    val alias = alias

    override fun run() {
        val certificateChainList = ArrayList<X509Certificate>()

        try
        {
            // A parse failure lands in the catch below and reports status 1. The run then goes on
            // to the key-store step anyway, with the list still empty.
            val importedChain = CertificateChains.parseCertificateChain(this.managedCaConfig)
            // The status runnable gets a copy of the parsed list, so its count covers only
            // configuration certificates: two parsed entries show "imported 2 additional
            // certificates" even after the key-store chain is appended.
            certificateChainList.addAll(importedChain)

            // Notify user about the additionally imported certificates
            this.fragment.activity?.runOnUiThread(
                    ChainStatusUpdate(0, this, ArrayList(importedChain))
            )
        }
        catch (ex: java.lang.Exception) {
            this.fragment.activity?.runOnUiThread(
                    ChainStatusUpdate(1, this, ex)
            )
        }

        // Use the configured alias if its private key is accessible, otherwise let the user choose one
        var key: PrivateKey? = null

        try {
            // getPrivateKey gives null when this app has no access to the alias. A missing
            // activity is turned into an exception, so that case also reports status 2 and leaves
            // key null.
            key =
                    KeyChain.getPrivateKey(this.fragment.activity ?: throw java.lang.NullPointerException(), this.alias)
        }
        catch(ex: java.lang.Exception) {
            ex.message.toString()
            this.fragment.activity?.runOnUiThread(
                ChainStatusUpdate(2, this, ex)
            )
        }

        // A null key, whether from a failure or from missing access, leads to the system picker
        // instead of a direct chain read.
        if (key == null) {
            // The trailing arguments leave key types, issuers and host unconstrained, pass -1 as
            // the port, and preselect the configured alias in the picker.
            KeyChain.choosePrivateKeyAlias(
                this.fragment.activity ?: return,
                object : KeyChainAliasCallback {
                    // Runs once the picker closes. A chosen alias gets the same handling as the
                    // direct branch below, using the chosen name instead of this.alias.
                    override fun alias(alias: String?) { // Callback for when the user selects an alias.

                        if (alias != null) {
                            val chain = KeyChain.getCertificateChain(this@CertificateChainLoader.fragment.context ?: return, alias) ?: throw java.lang.NullPointerException()

                            // The first entry is passed as rootCert. The whole chain is appended
                            // after any configuration certificates already in the list.
                            val rootCert = chain.first()
                            certificateChainList.addAll(chain)

                            CertificateTroubleshootFragment.applyChainResult(this@CertificateChainLoader.fragment, rootCert, certificateChainList)
                        } else {
                            // A cancelled picker yields a null alias. The chain check is unticked
                            // on the UI thread, and applyChainResult is never reached.
                            this@CertificateChainLoader.fragment.activity?.runOnUiThread(object: Runnable {
                                override fun run() {
                                    val checkbox = this@CertificateChainLoader.fragment.requireView().findViewById<CheckBox>(R.id.certificateChainVerificationCheckbox)

                                    checkbox.isChecked = false
                                    val description = this@CertificateChainLoader.fragment.requireView().findViewById<TextView>(R.id.certificateChainVerificationCheckboxDescription)
                                    description.text = "No certificate selected\n"
                                }
                            })
                        }
                    }
                },  null,  null,  null, -1, this.alias)
        }
        else {
            // Reached only when the configured alias has a readable private key, so its chain is
            // read without asking the user.
            val chain = KeyChain.getCertificateChain(this@CertificateChainLoader.fragment.context ?: return, alias) ?: throw java.lang.NullPointerException()
            // Assumes the array is ordered by chain rank

            val rootCert = chain.first()
            certificateChainList.addAll(chain)

            CertificateTroubleshootFragment.applyChainResult(this.fragment, rootCert, certificateChainList)
        }
    }

    /**
     * Carries one UI update from the loader thread. Type 0 expects the parsed certificate list as
     * message, while types 1 and 2 expect the exception. The type also picks which checkbox and
     * description pair is written.
     */
    private class ChainStatusUpdate(statusUpdateType: Int, certificateChainLoader: CertificateChainLoader, message: Any) : Runnable {
        private val statusUpdateType = statusUpdateType
        private val message = message
        private val certificateChainLoader = certificateChainLoader

        /**
         * Runs on the UI thread, and requireView throws if the fragment's view no longer exists by
         * then.
         */
        override fun run() {
            when (this.statusUpdateType) {
                0 -> {
                    val checkbox = this.certificateChainLoader.fragment.requireView().findViewById<CheckBox>(R.id.certificateFormatCheckbox)

                    checkbox.isChecked = true
                    val description = this.certificateChainLoader.fragment.requireView().findViewById<TextView>(R.id.certificateFormatCheckboxDescription)
                    val list = this.message as ArrayList<*>
                    description.text = "Format is valid, imported ${list.size} additional certificates from managed configuration\n"
                }
                1 -> {
                    val checkbox = this.certificateChainLoader.fragment.requireView().findViewById<CheckBox>(R.id.certificateFormatCheckbox)

                    checkbox.isChecked = false
                    val description = this.certificateChainLoader.fragment.requireView().findViewById<TextView>(R.id.certificateFormatCheckboxDescription)
                    description.text = "CA format in managed configuration is invalid, failed parsing with this exception: ${(this.message as Exception).message}\n"
                }
                2 -> {
                    val checkbox = this.certificateChainLoader.fragment.requireView().findViewById<CheckBox>(R.id.certificateChainVerificationCheckbox)

                    checkbox.isChecked = false
                    val description = this.certificateChainLoader.fragment.requireView().findViewById<TextView>(R.id.certificateChainVerificationCheckboxDescription)
                    description.text = "Unlocking keychain failed with this exception: ${(this.message as Exception).message}\n"
                }
                else -> throw java.lang.NullPointerException()
            }
        }
    }
}
