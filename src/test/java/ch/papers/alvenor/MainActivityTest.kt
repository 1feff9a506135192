/*
 * Robolectric tests that launch MainActivity and check which screen it puts in R.id.container.
 * They also check how the navigation drawer, its menu and its header follow the licensed settings
 * in MainApplication.configuration. Each test builds its own activity through start(), and
 * screen() and menu() read the hosted fragment and the drawer menu. menuFollowsSettings writes
 * settings after the activity is built, so the menu and header must update without a restart. The
 * restrictions test sends a broadcast and then checks the new settings, Kerberos file, licence
 * object and fragment.
 */
package ch.papers.alvenor

import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import androidx.preference.PreferenceManager
import app.auth.prompt.SentryHelper
import app.auth.ui.AboutFragment
import app.auth.ui.CertificateTroubleshootFragment
import app.auth.ui.ConfigFragment
import app.auth.ui.LogFragment
import app.auth.ui.NetworkTroubleshootFragment
import app.auth.ui.PreferencesFragment
import app.auth.ui.TicketStatusFragment
import app.auth.ui.UnlicensedFragment
import app.config.LicensedSettings
import app.license.RegisterDeviceTask
import ch.papers.alvenor.utils.KerberosConfig
import com.alvenor.authenticator.R
import com.google.android.material.navigation.NavigationView
import host.Kdc
import host.ShadowKeyChain
import host.open
import io.sentry.Sentry
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.DorroDorTroubleshootTabsFragment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowKeyChain::class])
class MainActivityTest {
    /**
     * Cast to MainApplication so undecodableKeyShowsUnlicensed can call loadConfiguration after it
     * changes the stored preferences.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * setup() runs the activity through create, start, resume and visible, so the returned
     * activity already has its first screen committed.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.container)
    private fun MainActivity.menu() = findViewById<NavigationView>(R.id.navigationView).menu

    @Test
    fun freeInstallShowsTicketStatusWithLockedDrawer() {
        val activity = start()
        assertTrue(activity.screen() is TicketStatusFragment)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        // A free install shows ticket status only: the drawer stays locked closed and the action
        // bar has no up arrow to open it.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START))
        assertEquals(0, activity.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP)
    }

    @Test
    fun drawerHandlerSwitchesScreens() {
        val activity = start()
        mapOf(R.id.action_network_troubleshoot to NetworkTroubleshootFragment::class, R.id.action_certificate_troubleshoot to CertificateTroubleshootFragment::class,
            R.id.action_smart_access_troubleshoot to DorroDorTroubleshootTabsFragment::class, R.id.action_config to ConfigFragment::class,
            R.id.action_logging to LogFragment::class, R.id.action_preferences to PreferencesFragment::class, R.id.action_about to AboutFragment::class,
            R.id.action_device_status to TicketStatusFragment::class).forEach { (id, screen) ->
            activity.open(id)
            // Real sleeps let background work finish, and each idle runs whatever it posted to the
            // main looper; ten rounds of 50 ms allow about half a second per entry before the
            // screen class is compared.
            repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            assertEquals(screen, activity.screen()!!::class)
        }
    }

    @Test
    fun menuFollowsSettings() {
        val activity = start()
        val entries = listOf(R.id.action_config, R.id.action_logging, R.id.action_network_troubleshoot, R.id.action_certificate_troubleshoot,
            R.id.action_smart_access_troubleshoot, R.id.action_preferences)
        // Before any licensed settings are written, every optional entry is hidden.
        assertTrue(entries.none { activity.menu().findItem(it).isVisible })
        MainApplication.configuration = LicensedSettings(app)
        MainApplication.configuration.writeBoolean("is_logging_viewable", false)
        MainApplication.configuration.writeBoolean("is_network_troubleshooting_viewable", true)
        MainApplication.configuration.writeString("logged_in_username", "alice")
        // Visibility in the order of entries: config, logging, network, certificate, smart access,
        // preferences. Logging is false and network is true because of the two flags just written;
        // the other values are what LicensedSettings yields for keys this test never writes.
        assertEquals(listOf(true, false, true, false, false, true), entries.map { activity.menu().findItem(it).isVisible })
        // The drawer header shows logged_in_username as soon as it is written.
        assertEquals("alice", activity.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(R.id.txtHeader).text)
    }

    @Test
    fun restrictionsBroadcastReloadsSettingsLicenceAndScreen() {
        val activity = start()
        val screen = activity.screen()
        val license = MainApplication.license
        // The restrictions are set on the shadow first, and the broadcast then tells the app to
        // read them.
        shadowOf(app.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager)
            .setApplicationRestrictions(Bundle().apply {
                putString("logged_in_username", "bob")
                putString("default_realm", "MDM.INTERNAL")
                putString("kdc", "127.0.0.1:18888")
            })
        app.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
        // Idling the main looper delivers the broadcast to the app's receiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("bob", MainApplication.configuration.readString("logged_in_username"))
        // KerberosConfig is read only after Kdc.awaitConfig returns, and the content must carry
        // the realm and KDC from the restrictions.
        Kdc.awaitConfig()
        val conf = KerberosConfig.getContent()
        assertTrue(conf.startsWith("[libdefaults]\n\tdefault_realm = MDM.INTERNAL\n"))
        assertTrue(conf.contains("\tMDM.INTERNAL = {\n\t\tkdc = 127.0.0.1:18888\n"))
        // Identity checks: the reload must build a new license object and a new fragment rather
        // than change the old ones. The new screen is still ticket status because the restrictions
        // give no licence key.
        assertNotSame(license, MainApplication.license)
        assertNotSame(screen, activity.screen())
        assertTrue(activity.screen() is TicketStatusFragment)
    }

    @Test
    fun undecodableKeyShowsUnlicensed() {
        // commit() writes synchronously, so the next line sees the key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("license_key", "not a key").commit()
        // The configuration is reloaded by hand because the application was created before the key
        // was stored.
        app.loadConfiguration()
        val activity = start()
        // An undecodable key gives an invalid license, which shows the unlicensed screen with the
        // drawer locked as on a free install.
        assertFalse(MainApplication.license.isValid)
        assertTrue(activity.screen() is UnlicensedFragment)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.findViewById<DrawerLayout>(R.id.drawerLayout).getDrawerLockMode(GravityCompat.START))
    }

    @Test
    fun aboutScreen() {
        val activity = start()
        activity.open(R.id.action_about)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // Expected texts in list order: version name, version code, package, a licence intro with
        // the current year, the licence line for an app without a licence, and an empty validity
        // line.
        assertEquals(listOf("3.4.154", "154", "com.alvenor.authenticator", "Copyright © ${Calendar.getInstance().get(Calendar.YEAR)}. Licensed software.", "No licence", ""),
            listOf(R.id.txtVersion, R.id.txtVersionCode, R.id.txtPackage, R.id.txtLicenseIntro, R.id.txtLicense, R.id.txtValidity).map { text(it) })
        assertEquals("About", activity.title)
    }

    @Test
    fun startUp() {
        // Sentry is already initialised by application start. After closing it, calling
        // SentryHelper.init with false as the last argument does not turn it back on.
        assertTrue(Sentry.isInitialized())
        Sentry.close()
        SentryHelper.init(app, LicensedSettings(app), false)
        assertFalse(Sentry.isInitialized())

        // Registering with no licence must not store a next contact time.
        RegisterDeviceTask(MainApplication.license, "3.4.154").run()
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("license_next_contact"))

        // With this flag set, the first launch starts the settings request to exempt the app from
        // battery optimisation, with the package URI as its data.
        MainApplication.configuration.writeBoolean("is_ignoring_battery_optimizations", true)
        val activity = start()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.alvenor.authenticator", request.dataString)
        // Once the power manager reports the exemption, a second launch starts no activity.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        assertNull(shadowOf(start()).nextStartedActivity)
    }
}
