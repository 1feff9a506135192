package app.auth.ui

import android.widget.CheckBox
import android.widget.TextView
import app.auth.KerberosConstants
import app.settings.ViewIds
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import java.io.IOException

class SrvCheckTask(val owner: NetworkTroubleshootFragment) : Runnable {
    override fun run() {
        val a = owner.activity!!
        z.b.c.a(z.b.i.f.a_2(a))
        var text = ""
        try {
            // Realms come from the comma-separated "realms" setting. When that is unset, the
            // single "default_realm" is used.
            var realms =
                MainApplication.settings.readString(
                    "realms",
                    MainApplication.settings.readString("default_realm", "")
                )
            val realmsList = KerberosConfig.splitToList(realms, ",")
            for (r: String in realmsList) {
                text += "checking realm '${r}':\n"
                // Look up every SRV service name under the realm
                for (srvRec: String in KerberosConstants.srvServiceNames) {
                    // For example, name "S" and realm "R" give "S.R".
                    val q = srvRec + "." + r
                    val rec = z.b.k.a_2.b_4.a(q)
                    text += "$q: "
                    // When this check is false, the line holds just the query name.
                    if (rec.b()) {
                        // sortedBy is stable, so the second sort by k is the primary order and l
                        // only breaks ties.
                        text += rec.a().sortedBy{ it.l }
                            .sortedBy { it.k }
                            .map { "${it.n}:${it.m}" }.joinToString(", ")
                    }
                    text += "\n"
                }
            }
            // Text appears only when every realm completes. Any exception discards the partial
            // text.
            owner.activity?.runOnUiThread {
                owner.requireView().findViewById<TextView>(ViewIds.srvEntriesTextView).text = text
                owner.requireView().findViewById<CheckBox>(ViewIds.srvEntriesCheckBox).isChecked = true
            }
        } catch (e: IOException) {
            owner.activity?.runOnUiThread {
                owner.requireView().findViewById<TextView>(ViewIds.srvEntriesTextView).text = "failed IO: $e"
                owner.requireView().findViewById<CheckBox>(ViewIds.srvEntriesCheckBox).isChecked = false
            }
        } catch (e: Throwable) {
            // Both failure paths uncheck the box. Only the "failed IO" prefix tells them apart.
            owner.activity?.runOnUiThread {
                owner.requireView().findViewById<TextView>(ViewIds.srvEntriesTextView).text = "failed: $e"
                owner.requireView().findViewById<CheckBox>(ViewIds.srvEntriesCheckBox).isChecked = false
            }
        }
    }

}
