/*
 * Tests how KerberosConfig builds its content from settings: a static realm under the free
 * licence, and SRV lookups answered by a loopback DNS server. It also drives the config screen's
 * edit, save and reset, and the settings screen's enabled preferences. Further tests cover how a
 * changed setting rewrites the config and drops tickets, how managed restrictions are copied into
 * preferences, and which values the free licence answers. Tests switch from the default free
 * configuration to LicensedSettings by replacing MainApplication.configuration before the part
 * that needs it.
 */
package ch.papers.alvenor

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.auth.prompt.FixedPromptResponder
import app.config.LicensedSettings
import ch.papers.alvenor.utils.KerberosConfig
import ch.papers.alvenor.utils.NativeDriver
import com.alvenor.authenticator.R
import com.google.android.material.navigation.NavigationView
import host.Kdc
import host.LoopbackDns
import host.open
import host.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.minidns.record.SRV
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class KerberosConfigTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun staticRealmUnderTheFreeLicenceAndWaitingCallbacks() {
        val settings = MainApplication.configuration
        settings.writeString("default_realm", "example.test")
        // Comma-separated with spaces; each entry becomes its own kdc line, in the order given.
        settings.writeString("kdc", "127.0.0.1:18888, localhost:18888")
        settings.writeString("kpasswd_servers", "127.0.0.1:18464")
        settings.writeString("admin_servers", "127.0.0.1:18749")
        settings.writeBoolean("is_pkinit_enabled", true)
        // Not valid Base64, but the free template never reads this key, so the content still
        // builds.
        settings.writeString("krb5conf_file", "not Base64!")
        KerberosConfig.refresh()
        val seen = mutableListOf<String>()
        // The callback runs once, when the config is ready; the second refresh must not call it
        // again, hence one entry.
        KerberosConfig.runWithConfig { seen += KerberosConfig.getContent() }
        Kdc.awaitConfig()
        KerberosConfig.refresh()
        Kdc.awaitConfig()
        assertEquals(1, seen.size)
        // the free template: no admin server, no PKINIT, krb5conf_file not read
        assertTrue(seen[0].startsWith("[libdefaults]\n\tdefault_realm = EXAMPLE.TEST\n"))
        assertTrue(seen[0].endsWith("\tEXAMPLE.TEST = {\n\t\tkdc = 127.0.0.1:18888\n\t\tkdc = localhost:18888\n" +
                "\t\tkpasswd_server = 127.0.0.1:18464\n\t}\n"))
    }

    @Test
    fun srvRealmsFromTheLoopbackDnsServerOneUnanswered() {
        LoopbackDns(app) { name ->
            val port = mapOf("_kerberos-adm" to 18749, "_kpasswd" to 18464)[name.substringBefore('.')] ?: 18888
            if ("down" in name) null else listOf(SRV(10, 0, port, "localhost"), SRV(0, 0, port, "127.0.0.1"))
        }.use {
            MainApplication.configuration = LicensedSettings(app)
            MainApplication.configuration.writeBoolean("is_srv_lookup_enabled", true)
            MainApplication.configuration.writeString("realms", "EXAMPLE.TEST, DOWN.TEST")
            // as in a new process, where the store is not initialized yet
            KerberosConfig.StpConfigStore::class.java.getDeclaredField("initialized")
                .apply { isAccessible = true }.set(KerberosConfig.StpConfigStore, false)
            KerberosConfig.refresh()
            Kdc.awaitConfig()
        }
        // A realm whose lookups go unanswered still gets an empty block.
        assertTrue(KerberosConfig.getContent().endsWith("\tEXAMPLE.TEST = {\n\t\tkdc = 127.0.0.1:18888\n" +
                "\t\tkdc = localhost:18888\n\t\tkpasswd_server = 127.0.0.1:18464\n\t\tkpasswd_server = localhost:18464\n" +
                "\t}\n\tDOWN.TEST = {\n\t}\n"))
    }

    @Test
    fun configScreenEditSaveAndReset() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        val text = { activity.findViewById<TextView>(R.id.txtKrb5config).text.toString() }
        activity.open(R.id.action_config)
        until { text().startsWith("[libdefaults]") }
        // Under the free licence the config screen offers no edit item.
        assertNull(menu.findItem(R.id.action_edit))
        MainApplication.configuration = LicensedSettings(app)
        activity.open(R.id.action_config)
        until { text().startsWith("[libdefaults]") }
        val editor = activity.findViewById<EditText>(R.id.etKrb5config)
        shadowOf(activity).clickMenuItem(R.id.action_edit)
        shadowOf(Looper.getMainLooper()).idle()
        // Editing shows the editor and swaps the edit item for save.
        assertTrue(editor.isShown && menu.findItem(R.id.action_save).isVisible && !menu.findItem(R.id.action_edit).isVisible)
        editor.append("# edited\n")
        shadowOf(activity).clickMenuItem(R.id.action_save)
        // Saving writes a new config; the test waits for it before reading the content.
        Kdc.awaitConfig()
        assertTrue(KerberosConfig.getContent().endsWith("# edited\n") && text().endsWith("# edited\n") && !editor.isShown)
        shadowOf(activity).clickMenuItem(R.id.action_edit)
        shadowOf(activity).clickMenuItem(R.id.action_reset)
        // Reset asks for confirmation first; the positive button restores the generated content
        // and leaves edit mode.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { !text().contains("# edited") }
        assertFalse(KerberosConfig.getContent().contains("# edited") || editor.isShown)
    }

    @Test
    fun settingsScreenSummariesRewriteAndLocks() {
        Kdc.configure("alice")
        // The ticket is obtained first, so the kdc change below can be seen to drop it.
        assertEquals(0, NativeDriver.login("alice", FixedPromptResponder("alice-pass")))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = { (activity.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat).preferenceScreen }
        val enabled = { (0 until screen().preferenceCount).map { screen().getPreference(it) }.filter { it.isEnabled }.map { it.key } }
        activity.open(R.id.action_preferences)
        // Under the free licence no preference is enabled.
        assertEquals(listOf<String>(), enabled())
        MainApplication.configuration = LicensedSettings(app)
        activity.open(R.id.action_preferences)
        assertEquals(listOf("username", "default_realm", "kdc", "admin_servers", "kpasswd_servers", "is_remember_password"), enabled())
        val kdc = screen().findPreference<EditTextPreference>("kdc")!!
        assertEquals("127.0.0.1:18888", kdc.summary)
        kdc.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText("localhost:18888")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Saving the kdc rewrites the config and drops the tickets, but the logged-in username
        // stays, as checked below.
        until { KerberosConfig.getContent().contains("kdc = localhost:18888") && NativeDriver.ticketCount() == 0 }
        assertEquals("localhost:18888", kdc.summary)
        assertEquals("alice", MainApplication.configuration.readString("logged_in_username"))
        MainApplication.configuration.writeBoolean("is_settings_editable", false)
        // Turning editing off disables every preference once the main looper has run the change.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String>(), enabled())
    }

    @Test
    fun managedConfigurationCopiedWhenItChanges() {
        MainApplication.configuration = LicensedSettings(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val logging = activity.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.action_logging)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(logging.isVisible)
        val restrictions = shadowOf(app.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager)
        // Sets new restrictions, sends the change broadcast, and runs the main looper so the
        // receiver handles it.
        val changed = { realm: String ->
            restrictions.setApplicationRestrictions(Bundle().apply {
                putString("default_realm", realm)
                putBoolean("is_logging_viewable", false)
                putBoolean("is_managed_configurations_compatibility_mode_enabled", true)
            })
            app.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
            shadowOf(Looper.getMainLooper()).idle()
        }
        changed("MDM.TEST")
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("MDM.TEST", preferences.getString("default_realm", null))
        // Not in the bundle, yet it is expected stored as false, since the default passed here is
        // true.
        assertFalse(preferences.getBoolean("is_remember_password", true))
        assertFalse(logging.isVisible)
        // Handling the change replaces the fragment in the container.
        assertNotSame(fragment, activity.supportFragmentManager.findFragmentById(R.id.container))
        // With debug on, a later change is not copied and the realm stays MDM.TEST.
        MainApplication.configuration.writeBoolean("debug", true)
        changed("OTHER.TEST")
        assertEquals("MDM.TEST", preferences.getString("default_realm", null))
    }

    @Test
    fun freeLicenceAnswersTheRestrictedValues() {
        val settings = MainApplication.configuration
        settings.writeBoolean("is_srv_lookup_enabled", true)
        settings.writeString("whitelist", "a.test")
        settings.writeBoolean("is_sentry_logging_enabled", false)
        val read = { s: LicensedSettings ->
            listOf(s.readBoolean("is_srv_lookup_enabled", false), s.readString("whitelist"), s.readBoolean("is_sentry_logging_enabled", false))
        }
        // The free licence answers fixed values whatever was written, while LicensedSettings
        // returns the stored ones.
        assertEquals(listOf(false, "*", true), read(settings))
        assertEquals(listOf(true, "a.test", false), read(LicensedSettings(app)))
    }
}
