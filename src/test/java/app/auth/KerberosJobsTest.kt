/*
 * Drives MainActivity and NativeDriverPromptActivity against a test KDC through login, logout,
 * password changes, the remembered password and login errors. prompt launches the prompt activity
 * for an intent, answer fills its password dialogs in order, and login waits on the status text
 * before and after. main is built lazily, so each test can change the configuration before the
 * activity exists. unrestricted swaps the global configuration for a licensed one.
 */
package app.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.auth.ui.StatusUpdateTask
import app.auth.ui.TicketStatusFragment
import app.config.CipherUtils
import app.config.LicensedSettings
import ch.papers.alvenor.MainActivity
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import ch.papers.alvenor.utils.NativeDriverPromptActivity
import com.alvenor.authenticator.R
import host.Kdc
import host.until
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class KerberosJobsTest {
    /**
     * A getter rather than a stored value, so after unrestricted() it returns the new settings
     * object.
     */
    private val cfg get() = MainApplication.configuration
    /**
     * Created at first use, after the test's setup has written its settings.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = main.findViewById<View>(id).isShown
    /**
     * Reads the tint of the status text's first compound drawable by reflection, from its constant
     * state's mTint field; tests compare its default colour with the holo colours.
     */
    private fun tint() = ReflectionHelpers.getField<ColorStateList>(
        main.findViewById<TextView>(R.id.txtStatus).compoundDrawables[0].constantState, "mTint").defaultColor
    /**
     * Decrypts the stored password; once the clear button has run, this gives an empty string.
     */
    private fun remembered() = CipherUtils.decryptPayload(cfg.readString("REMEMBERED_PASSWORD_CACHE"), CipherUtils.createDecryptCipher())

    // the settings without the licence's restriction map, as on a licensed install
    private fun unrestricted() {
        MainApplication.configuration = LicensedSettings(RuntimeEnvironment.getApplication())
        // Written after the swap, so the value lands in the new settings.
        cfg.writeBoolean("is_pkinit_enabled", false)
    }

    // answers the password dialogs in turn; null cancels
    private fun answer(vararg passwords: String?) = passwords.forEach {
        // Each round waits for a showing dialog; the one answered before is dismissed, so it
        // cannot be picked up again.
        until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.passwordEditText)!!.setText(it)
        // A null answer leaves the field empty and presses cancel.
        dialog.getButton(if (it == null) DialogInterface.BUTTON_NEGATIVE else DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the click's queued main-thread work before the next round looks for a dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun prompt(intent: Intent, vararg passwords: String?): Activity {
        val activity = Robolectric.buildActivity(NativeDriverPromptActivity::class.java, intent).setup().get()
        answer(*passwords)
        // The prompt activity finishing marks the end of its flow, so toasts and results are set
        // by then.
        until { activity.isFinishing }
        return activity
    }

    private fun toast(action: String, vararg passwords: String?): String {
        prompt(Intent(action), *passwords)
        return ShadowToast.getTextOfLatestToast()
    }

    private fun login(password: String, click: () -> Unit) {
        until { text(R.id.txtStatus) == "Inactive" }
        click()
        // The click must start the prompt for a result with the kinit action.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals("REQUEST_ACTION_KINIT", started.intent.action)
        val prompt = prompt(started.intent, password)
        // Hands the prompt's result code back to the main activity, which then refreshes its
        // status to Active.
        shadowOf(main).receiveResult(started.intent, shadowOf(prompt).resultCode, null)
        until { text(R.id.txtStatus) == "Active" }
    }

    @Test
    fun statusShowsLoginFromConnectButton() {
        unrestricted()
        cfg.writeBoolean("is_password_change_enabled", true)
        Kdc.configure("bob")
        until { text(R.id.txtStatus) == "Inactive" }
        // Logged out: red tint and the connect button shown.
        assertEquals(listOf("bob", "Logged out", main.getColor(android.R.color.holo_red_light), true),
            listOf(text(R.id.txtUsername), text(R.id.txtLastCheckIn), tint(), shown(R.id.btnConnect)))
        login("bob-pass") { main.findViewById<Button>(R.id.btnConnect).performClick() }
        // Logged in, the check-in text has three lines: the state, the ticket expiry and the
        // password expiry.
        val lines = text(R.id.txtLastCheckIn).lines()
        // MIT reports no account expiry, so no account line
        assertEquals(listOf("bob", 3, "Logged in", true, true, main.getColor(android.R.color.holo_green_light)),
            listOf(text(R.id.txtUsername), lines.size, lines[0], lines[1].startsWith("Ticket expires in"),
                lines[2].startsWith("Password expires in"), tint()))
        main.findViewById<Button>(R.id.changePasswordButton).performClick()
        assertEquals("REQUEST_ACTION_KPASSWD", shadowOf(main).nextStartedActivityForResult.intent.action)
        // a refresh that lands after the page's view is gone updates nothing
        val status = main.supportFragmentManager.findFragmentById(R.id.container) as TicketStatusFragment
        // Detaching destroys the fragment's view; running the refresh task directly afterwards
        // must finish without throwing.
        main.supportFragmentManager.beginTransaction().detach(status).commitNow()
        StatusUpdateTask(TicketStatusFragment.RefreshTicketAction(status)).run()
    }

    @Test
    fun rememberedPasswordAndItsClearButton() {
        Kdc.configure("alice")
        cfg.writeBoolean("is_remember_password", true)
        cfg.writeBoolean("is_password_change_enabled", true)
        login("alice-pass") { shadowOf(main).clickMenuItem(R.id.action_login) }
        assertEquals("alice-pass", remembered())
        // the free licence keeps the password change off
        assertEquals(listOf(true, false), listOf(shown(R.id.clearPasswordButton), shown(R.id.changePasswordButton)))
        main.findViewById<Button>(R.id.clearPasswordButton).performClick()
        until { !shown(R.id.clearPasswordButton) }
        // Clearing stores a value that decrypts to an empty string.
        assertEquals("", remembered())
    }

    @Test
    fun logoutDropsTicketAndLoggedInUsername() {
        unrestricted()
        cfg.writeBoolean("is_always_prompt_username", true)
        Kdc.configure("alice")
        login("alice-pass") { main.findViewById<Button>(R.id.btnConnect).performClick() }
        assertEquals("alice", text(R.id.txtUsername))
        shadowOf(main).clickMenuItem(R.id.action_logout)
        until { text(R.id.txtStatus) == "Inactive" }
        // Logout clears both the shown username and the stored logged-in username.
        assertEquals(listOf("", ""), listOf(text(R.id.txtUsername), cfg.readString("logged_in_username")))
    }

    @Test
    fun passwordChangeLogsInFirstAndNewPasswordLogsIn() {
        Kdc.configure("carol")
        // The four answers go to the dialogs in the order they appear; success is reported by
        // toast, RESULT_OK, and a native result of 0 in the result intent.
        val changed = prompt(Intent("REQUEST_ACTION_KPASSWD"), "carol-pass", "carol-pass", "carol-new1", "carol-new1")
        assertEquals(listOf("Password changed", Activity.RESULT_OK, 0), listOf(ShadowToast.getTextOfLatestToast(),
            shadowOf(changed).resultCode, shadowOf(changed).resultIntent.getIntExtra("RESPONSE_NATIVE_RESULT", -1)))
        // A change with a short new password must fail with this toast.
        assertEquals("Could not change the password", toast("REQUEST_ACTION_KPASSWD", "carol-new1", "short", "short"))
        // Resets the count, so the next check sees only toasts from the kinit with the new
        // password, and a successful login shows none.
        ShadowToast.reset()
        prompt(Intent("REQUEST_ACTION_KINIT"), "carol-new1")
        assertEquals(0, ShadowToast.shownToastCount())
        // Changes the password back to the first one, ending in the same state as at the start.
        assertEquals("Password changed", toast("REQUEST_ACTION_KPASSWD", "carol-new1", "carol-pass", "carol-pass"))
    }

    @Test
    fun loginErrors() {
        Kdc.configure("alice")
        cfg.writeString("REMEMBERED_PASSWORD_CACHE", CipherUtils.encryptPayload("old", CipherUtils.createEncryptCipher()))
        // Cancelling at the first dialog keeps the remembered password.
        prompt(Intent("REQUEST_ACTION_KINIT"), null)
        // the dialog's cancel, then the login's own end
        until { ShadowToast.shownToastCount() == 2 }
        assertEquals(listOf("Canceled by the user", "old"), listOf(ShadowToast.getTextOfLatestToast(), remembered()))
        assertEquals("Wrong password", toast("REQUEST_ACTION_KINIT", "wrong"))
        // A wrong password clears the remembered one.
        assertEquals("", remembered())
        cfg.writeString("username", "nobody")
        // No dialog is answered here; an unknown username must end with this toast.
        assertEquals("Kerberos error", toast("REQUEST_ACTION_KINIT"))
    }

    @Test
    fun loginRetriesFieldTooLong() {
        // a KDC that answers every request with KRB_ERR_FIELD_TOOLONG (61)
        fun der(tag: Int, vararg parts: ByteArray) = parts.fold(ByteArray(0), ByteArray::plus).let { byteArrayOf(tag.toByte(), it.size.toByte()) + it }
        fun int(v: Int) = der(2, byteArrayOf(v.toByte()))
        fun str(s: String) = der(0x1b, s.toByteArray())
        val error = der(0x7e, der(0x30, der(0xa0, int(5)), der(0xa1, int(30)), der(0xa4, der(0x18, "20250101000000Z".toByteArray())),
            der(0xa5, int(0)), der(0xa6, int(61)), der(0xa9, str(Kdc.REALM)), der(0xaa, der(0x30, der(0xa0, int(2)),
                der(0xa1, der(0x30, str("krbtgt"), str(Kdc.REALM)))))))
        // Port 0 lets the system pick a free port on the loopback address.
        val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
        var requests = 0
        Thread {
            val packet = DatagramPacket(ByteArray(4096), 4096)
            // Answers every datagram with the same error; the daemon flag keeps the endless loop
            // from holding the JVM open.
            while (true) {
                socket.receive(packet)
                requests++
                socket.send(DatagramPacket(error, error.size, packet.socketAddress))
            }
        }.apply { isDaemon = true }.start()
        Kdc.configure("alice")
        // Written after Kdc.configure so it overrides that KDC address; refresh and awaitConfig
        // then make the new config take effect before the login.
        cfg.writeString("kdc", "127.0.0.1:${socket.localPort}")
        KerberosConfig.refresh()
        Kdc.awaitConfig()
        assertEquals("Field is too long for this implementation", toast("REQUEST_ACTION_KINIT"))
        // The login sent four requests in all before ending with the error's message.
        assertEquals(4, requests)
    }
}
