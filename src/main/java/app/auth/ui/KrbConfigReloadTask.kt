/*
 * A UI-thread task run after a reset. It shows the current KerberosConfig content in the TextView
 * and switches the fragment back to read-only mode.
 */
package app.auth.ui

import android.widget.TextView
import com.alvenor.authenticator.R
import ch.papers.alvenor.utils.KerberosConfig

internal class KrbConfigReloadTask(private val action: ResetConfigReloadAction) : Runnable {

    override fun run() {
        val txtKrb5config = action.fragment.requireView().findViewById<TextView>(R.id.txtKrb5config)
        txtKrb5config.text = KerberosConfig.getContent()
        action.fragment.setEditMode(false)
    }
}
