/*
 * A UI-thread task that puts KerberosConfig.getContent() into the configuration TextView. Unlike
 * KrbConfigReloadTask, it leaves edit mode unchanged.
 */
package app.auth.ui

import android.widget.TextView
import com.alvenor.authenticator.R
import ch.papers.alvenor.utils.KerberosConfig

internal class KrbConfigRefresher(private val action: ConfigReloadAction) : Runnable {

    override fun run() {
        val txtKrb5config = action.fragment.requireView().findViewById<TextView>(R.id.txtKrb5config)
        txtKrb5config.text = KerberosConfig.getContent()
    }

}
