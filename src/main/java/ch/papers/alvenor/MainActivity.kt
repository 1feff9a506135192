package ch.papers.alvenor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import app.auth.ui.AboutFragment
import app.auth.ui.CertificateTroubleshootFragment
import app.auth.ui.ConfigFragment
import app.auth.ui.InvalidLicenseFragment
import app.auth.ui.LogFragment
import app.auth.ui.NetworkTroubleshootFragment
import app.auth.ui.PreferencesFragment
import app.auth.ui.TicketStatusFragment
import app.auth.ui.UnlicensedFragment
import app.license.model.LicenseType
import com.google.android.material.navigation.NavigationView
import com.alvenor.authenticator.R
import unnamed.DorroDorTroubleshootTabsFragment

/**
 * Hosts one content fragment in R.id.container plus a navigation drawer, and both follow the
 * license state and the configuration flags.
 */
class MainActivity : AppCompatActivity() {
    private val navigationView: NavigationView get() = findViewById(R.id.navigationView)
    private val drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)

    // listener for the SharedPreferences, which has the user settings
    private val onSharedPreferencesListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            // update the menu according to changes to the SharedPreferences
            buildAndDisplayMenu()
        }

    /**
     * Makes sure to show/hide the needed Menu items according to the License.
     */
    private fun buildAndDisplayMenu() {
        // enable the menu button on the action bar if there is a valid, active license that is not the free type, in order to allow the user to navigate through the app
        if (MainApplication.license.isValid && MainApplication.license.isActive && MainApplication.license.type != LicenseType.ANDROID_AUTHENTICATOR_FREE) {
            // Only a valid, active, non-free license gets the menu button; free, inactive or
            // invalid licenses fall to the else branch.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp)
        } else {
            // hide the menu button if our license does not allow navigating
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            // reset to the default indicator
            supportActionBar?.setHomeAsUpIndicator(null)
            // disable the drawer so the user can't access the function groups, we are in an error state anyway
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        // show or hide the menu items according to the configuration
        navigationView.menu.findItem(R.id.action_config).isVisible = MainApplication.configuration.readBoolean("is_configuration_viewable", true)
        // Configuration, logging and settings entries default to visible, while the three
        // troubleshooting entries default to hidden unless their flags are set.
        navigationView.menu.findItem(R.id.action_logging).isVisible = MainApplication.configuration.readBoolean("is_logging_viewable", true)
        navigationView.menu.findItem(R.id.action_network_troubleshoot).isVisible = MainApplication.configuration.readBoolean("is_network_troubleshooting_viewable", false)
        navigationView.menu.findItem(R.id.action_certificate_troubleshoot).isVisible = MainApplication.configuration.readBoolean("is_certificate_troubleshooting_viewable", false)
        navigationView.menu.findItem(R.id.action_smart_access_troubleshoot).isVisible = MainApplication.configuration.readBoolean("is_dorrodor_troubleshooting_viewable", false)
        navigationView.menu.findItem(R.id.action_preferences).isVisible = MainApplication.configuration.readBoolean("is_settings_viewable", true)
        // Index 0 is the first header of the navigation view, which must hold a txtHeader view.
        val navHeaderLayout: View = navigationView.getHeaderView(0)
        val txtHeader = navHeaderLayout.findViewById<TextView>(R.id.txtHeader)
        // With no "logged_in_username" the header shows an empty string instead of stale text.
        txtHeader.text = MainApplication.configuration.readString("logged_in_username", "")
    }

    // reloads the fragment and the menu when the app restrictions (e.g. set by an MDM system) change
    private val licenseStateBroadcastReceiver = object : BroadcastReceiver() {
        // Registered without a Handler, so this runs on the main thread and may commit fragment
        // transactions directly.
        override fun onReceive(context: Context, intent: Intent) {
            (application as MainApplication).loadConfiguration()
            updateMenuAndFragmentBasedOnLicenseState()
        }
    }

    /**
     * Loads the fragment depending on the license state. If the license is not active a message is shown instead of the normal functionality due to licensing issues.
     */
    private fun updateMenuAndFragmentBasedOnLicenseState() {
        // instead of the fragment we inflate, some message fragments according to license problems
        if (!MainApplication.license.isValid) {
            // no valid license: show the unlicensed message
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, UnlicensedFragment())
                .commit()
        } else if (!MainApplication.license.isActive) {
            // license not active: show the invalid license message
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, InvalidLicenseFragment())
                .commit()
        } else {
            // load default content
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, TicketStatusFragment())
                .commit()
        }

        // build the menu
        buildAndDisplayMenu()
    }

    /**
     * The drawer listener is set before the license check, so the menu is wired before any item is
     * shown or hidden.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // switch the content fragment when a drawer menu item is selected
        navigationView.setNavigationItemSelectedListener { menuItem ->
            // create a transaction and replace the fragment according to the selected menu item
            when (menuItem.itemId) {
                // Each selection replaces the container with a new fragment instance, even when
                // the same entry is chosen again.
                R.id.action_device_status -> supportFragmentManager.beginTransaction()
                    .replace(R.id.container, TicketStatusFragment())
                    .commit()

                R.id.action_network_troubleshoot -> supportFragmentManager.beginTransaction()
                    .replace(R.id.container, NetworkTroubleshootFragment())
                    .commit()

                R.id.action_certificate_troubleshoot -> supportFragmentManager.beginTransaction()
                    .replace(R.id.container, CertificateTroubleshootFragment())
                    .commit()

                R.id.action_smart_access_troubleshoot -> supportFragmentManager.beginTransaction()
                    .replace(R.id.container, DorroDorTroubleshootTabsFragment())
                    .commit()

                R.id.action_config -> supportFragmentManager.beginTransaction()
                    .replace(R.id.container, ConfigFragment())
                    .commit()

                R.id.action_logging -> supportFragmentManager.beginTransaction()
                    .replace(R.id.container, LogFragment())
                    .commit()

                R.id.action_preferences -> supportFragmentManager.beginTransaction()
                    .replace(R.id.container, PreferencesFragment())
                    .commit()

                R.id.action_about -> supportFragmentManager.beginTransaction()
                    .replace(R.id.container, AboutFragment())
                    .commit()
            }
            // make the menu item visually selected
            menuItem.isChecked = true
            // close the drawer after selecting a menu item
            drawerLayout.closeDrawers()
            // Returning true consumes the selection so the item stays checked.
            true
        }

        // Runs on every creation, so after recreation the fragment picked by the license replaces
        // whatever fragment was restored.
        updateMenuAndFragmentBasedOnLicenseState()
    }

    // this is called on drawer clicks and menu clicks
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // if action bar icon is clicked, open the navigation drawer
        if (item.itemId == android.R.id.home) {
            // The home button opens the drawer, but the event still reaches super, so the return
            // value comes from the base class.
            drawerLayout.openDrawer(GravityCompat.START)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Unregisters broadcast receivers on pause.
     */
    override fun onPause() {
        // These unregistrations must stay paired with the registrations in onResume; unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        super.onPause()

        // stop listening the shared preferences
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .unregisterOnSharedPreferenceChangeListener(onSharedPreferencesListener)
        // stop listening to any restriction changed
        unregisterReceiver(licenseStateBroadcastReceiver)
    }

    /**
     * Registers broadcast receivers on resume.
     */
    override fun onResume() {
        // Listeners are active only while resumed, so license or preference changes made while
        // paused reach this screen only through onCreate.
        super.onResume()

        // now listen to any broadcast which addresses a license state change
        val licenseStateIntentFilter = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
        // Application restriction changes, such as managed configuration pushed to the device,
        // reload the fragment and the menu.
        registerReceiver(licenseStateBroadcastReceiver, licenseStateIntentFilter)
        // also listen to any preference change
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .registerOnSharedPreferenceChangeListener(
                onSharedPreferencesListener
            )
    }
}
