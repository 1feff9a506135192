/*
 * Refreshes the ticket status screen from the native ticket expiration and the stored
 * configuration. The expiration is read once on the calling thread; every view change then runs on
 * the UI thread. Those changes switch between the logged-out and logged-in layouts, tint the
 * status icon red or green, build the expiry text, and show or hide the change-password and
 * clear-password buttons. The task also saves the ticket expiration and sets the fragment's
 * isLoggedIn flag. Finally it stops the menu item animation and asks the activity to rebuild its
 * options menu.
 */
package app.auth.ui

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.config.CipherUtils
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.NativeDriver
import com.alvenor.authenticator.R

class StatusUpdateTask(val owner: TicketStatusFragment.RefreshTicketAction) : Runnable {
    override fun run() {
        val ticketExpiration = NativeDriver.getTicketExpiration() // <= 0 when there is no ticket
        val f = owner.fragment
        // The ticket is read on the calling thread, and only the view updates run on the UI
        // thread. If the fragment has no activity or view by then, nothing is updated.
        f.activity?.runOnUiThread {
            // Returning early when the view is gone means the later v?. calls never actually see
            // null.
            val v = f.view ?: return@runOnUiThread
            val c = f.requireContext()
            val statusDrawable =
                ContextCompat.getDrawable(c, R.drawable.ic_radio_button_checked_black_24dp)!!
            statusDrawable.setTint(c.getColor(android.R.color.holo_red_light))

             // The shown name prefers logged_in_username, then falls back to the stored username,
             // then to an empty string.
             val storedUsername = MainApplication.configuration.readString("username", "")
             v?.findViewById<TextView>(R.id.txtUsername)?.text =
                 MainApplication.configuration.readString("logged_in_username", storedUsername)

            if (ticketExpiration <= 0) {
                f.isLoggedIn = false
                v?.findViewById<TextView>(R.id.txtStatus)?.text = f.getString(R.string.inactive)

                v?.findViewById<LinearLayout>(R.id.llUnlocked)?.visibility = View.VISIBLE
                v?.findViewById<LinearLayout>(R.id.llGranted)?.visibility = View.GONE
                v?.findViewById<TextView>(R.id.txtLastCheckIn)?.text = f.getString(R.string.logged_out)

                statusDrawable.setTint(c.getColor(android.R.color.holo_red_light))

                // With is_always_prompt_username set, the name shown above is blanked while logged
                // out.
                if (MainApplication.configuration.readBoolean("is_always_prompt_username", false)) {
                    v?.findViewById<TextView>(R.id.txtUsername)?.text = ""
                }

            } else {
                f.isLoggedIn = true
                v?.findViewById<TextView>(R.id.txtStatus)?.text = f.getString(R.string.active)

                v?.findViewById<LinearLayout>(R.id.llGranted)?.visibility = View.VISIBLE
                v?.findViewById<LinearLayout>(R.id.llUnlocked)?.visibility = View.GONE

                var finalStatusMessage = f.getString(R.string.logged_in)

                // This holds for every value that reaches this branch, so the ticket expiry line
                // is always appended and the expiration is saved under
                // TGT_EXPIRATION_TIMESTAMP_KEY.
                if(ticketExpiration > 0) {
                    val statusMessage = TicketStatusFragment.inflateTimestampTemplateString(f, R.string.ticket_expiration_timestamp_template, ticketExpiration)
                    finalStatusMessage += "\n" + statusMessage
                    MainApplication.configuration.writeInt("TGT_EXPIRATION_TIMESTAMP_KEY", ticketExpiration)
                }
                // The password and account expiry lines are each added only when their display
                // flag is on (default true) and a positive timestamp is stored. For example, with
                // both present the text has four lines: logged in, ticket, password, account.
                if(MainApplication.configuration.readBoolean("is_display_password_expiry", true)) {
                    if(MainApplication.configuration.readInt("PASSWORD_EXPIRATION_TIMESTAMP_KEY") > 0) {
                        val statusMessage = TicketStatusFragment.inflateTimestampTemplateString(f, R.string.password_expiration_timestamp_template, MainApplication.configuration.readInt("PASSWORD_EXPIRATION_TIMESTAMP_KEY"))
                        finalStatusMessage += "\n" + statusMessage
                    }
                }
                if(MainApplication.configuration.readBoolean("is_display_account_expiry", true)) {
                    if(MainApplication.configuration.readInt("ACCOUNT_EXPIRATION_TIMESTAMP_KEY") > 0) {
                        val statusMessage = TicketStatusFragment.inflateTimestampTemplateString(f, R.string.account_expiration_timestamp_template, MainApplication.configuration.readInt(
                            "ACCOUNT_EXPIRATION_TIMESTAMP_KEY"))
                        finalStatusMessage += "\n" + statusMessage
                    }
                }

                v?.findViewById<TextView>(R.id.txtLastCheckIn)?.text = finalStatusMessage

                statusDrawable.setTint(c.getColor(android.R.color.holo_green_light))

                // The !! here throws inside the UI-thread block if the layout has no
                // changePasswordButton.
                if(MainApplication.configuration.readBoolean("is_password_change_enabled", false)) {
                    v?.findViewById<Button>(R.id.changePasswordButton)!!
                        .visibility = Button.VISIBLE
                } else {
                    v?.findViewById<Button>(R.id.changePasswordButton)!!
                        .visibility = Button.GONE
                }
            }
            v?.findViewById<TextView>(R.id.txtStatus)
                ?.setCompoundDrawablesWithIntrinsicBounds(statusDrawable, null, null, null)

            // The connect button is enabled on both paths.
            v?.findViewById<Button>(R.id.btnConnect)?.isEnabled = true


            // Clearing the password is only offered while a remembered one is cached
            val rememberedPassword = CipherUtils.decryptPayload(
                MainApplication.configuration.readString("REMEMBERED_PASSWORD_CACHE"),
                CipherUtils.createDecryptCipher()
            )
            // The cache is decrypted on every refresh, even when is_remember_password is off,
            // because decryption runs before the flag is checked.
            if(
                MainApplication.configuration.readBoolean("is_remember_password", false) &&
                rememberedPassword.isNotBlank()
            ) {
                v?.findViewById<Button>(R.id.clearPasswordButton)!!
                    .visibility = Button.VISIBLE
            } else {
                v?.findViewById<Button>(R.id.clearPasswordButton)!!
                    .visibility = Button.GONE
            }

            // Stops any animation on the login item's action view; invalidateOptionsMenu then
            // makes the activity rebuild its options menu after the state change.
            f.loginMenuItem?.actionView?.clearAnimation()
            f.activity?.invalidateOptionsMenu()
        }
    }

}
