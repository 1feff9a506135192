/*
 * Checks the DNS SRV records for each configured realm and reports them in the troubleshooting
 * view. run builds a text report on the calling thread, with one line per realm and service name.
 * It then posts the report to the UI thread with the checkbox ticked. An IOException, or any other
 * Throwable, instead posts the error text with the checkbox cleared.
 */
package app.auth.ui

import android.widget.CheckBox
import android.widget.TextView
import app.settings.KerberosConfig2
import com.alvenor.authenticator.R
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import java.io.IOException
import org.minidns.DnsClient
import org.minidns.dnsserverlookup.android21.AndroidUsingLinkProperties
import org.minidns.hla.ResolverApi
import org.minidns.record.SRV

class SrvCheckTask(val owner: NetworkTroubleshootFragment) : Runnable {
    override fun run() {
        val activity = owner.activity!!
        // Lets minidns find the device's DNS servers through the Android link properties; this
        // registration is repeated on every run.
        DnsClient.addDnsServerLookupMechanism(AndroidUsingLinkProperties(activity))
        var text = ""
        try {
            // The realms setting falls back to default_realm, and then to an empty string, when
            // nothing is stored.
            var realms =
                MainApplication.configuration.readString(
                    "realms",
                    MainApplication.configuration.readString("default_realm", "")
                )
            val realmsList = KerberosConfig.splitValues(realms, ",")
            for (r: String in realmsList) {
                text += "checking realm '${r}':\n"
                // Look up every SRV service name under the realm
                for (srvRec: String in KerberosConfig2.kdcSrvRecordNames) {
                    val q = srvRec + "." + r
                    val rec = ResolverApi.INSTANCE.resolve(q, SRV::class.java)
                    text += "$q: "
                    // An unsuccessful query leaves only the name and colon on its line, for
                    // example "name.REALM: ".
                    if (rec.wasSuccessful()) {
                        // sortedBy is stable, so the second sort by priority is the primary order and weight
                        // only breaks ties.
                        text += rec.answers.sortedBy{ it.weight }
                            .sortedBy { it.priority }
                            .map { "${it.target}:${it.port}" }.joinToString(", ")
                    }
                    text += "\n"
                }
            }
            // If the fragment no longer has an activity, the report is dropped without any
            // message.
            owner.activity?.runOnUiThread {
                owner.requireView().findViewById<TextView>(R.id.srvEntriesTextView).text = text
                owner.requireView().findViewById<CheckBox>(R.id.srvEntriesCheckBox).isChecked = true
            }
        } catch (e: IOException) {
            owner.activity?.runOnUiThread {
                owner.requireView().findViewById<TextView>(R.id.srvEntriesTextView).text = "failed IO: $e"
                owner.requireView().findViewById<CheckBox>(R.id.srvEntriesCheckBox).isChecked = false
            }
        } catch (e: Throwable) {
            owner.activity?.runOnUiThread {
                owner.requireView().findViewById<TextView>(R.id.srvEntriesTextView).text = "failed: $e"
                owner.requireView().findViewById<CheckBox>(R.id.srvEntriesCheckBox).isChecked = false
            }
        }
    }

}
