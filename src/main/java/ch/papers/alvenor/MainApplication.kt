/*
 * Starts the app. onCreate fills the companion's shared configuration, license and
 * authenticatorSource and loads the managed configuration and licence. It then starts device
 * registration, makes sure the account exists and sets up the smart access receivers. Other code
 * reads these values through the companion, so nothing may read them before onCreate has run.
 */
package ch.papers.alvenor

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.auth.prompt.AccountHelper
import app.auth.prompt.SentryHelper
import app.auth.ui.NativeSyncAction
import app.config.LicensedSettings
import app.config.ManagedConfigLoader
import app.license.LicenseHolder
import app.license.LicenseManager
import app.license.RegisterDeviceTask
import app.license.model.License
import app.settings.KerberosConfig2
import ch.papers.alvenor.utils.KerberosConfig
import com.alvenor.utils.dorrodor.AuthenticatorSource
import com.alvenor.utils.dorrodor.GeofenceBroadcastReceiver
import com.alvenor.utils.dorrodor.IntervalBroadcastReceiver
import com.alvenor.utils.dorrodor.LocationUpdateBroadcastReceiver
import com.alvenor.utils.dorrodor.UserActivityBroadcastReceiver
import com.alvenor.utils.dorrodor.models.GeofenceConfiguration

/**
 * Holds the configuration and the license for the whole app, writes the Kerberos config and sets
 * up the smart access receivers.
 */
open class MainApplication : Application(), LicenseHolder, AuthenticatorSource {

    companion object {
        /**
         * Set in onCreate; reading any of them earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var configuration: LicensedSettings
        lateinit var license: LicenseManager
        lateinit var authenticatorSource: AuthenticatorSource
    }

    override fun onCreate() {
        super.onCreate()
        // Created first, because loadConfiguration and every setup call below read it.
        configuration = LicensedSettings(this, this, KerberosConfig2.settingsDefaults)
        authenticatorSource = this
        // Must be set before loadConfiguration, whose refresh ends by writing krb5.conf under this
        // context's filesDir.
        KerberosConfig.context = this
        loadConfiguration()

        SentryHelper.init(this, configuration, false)
        // Runs on its own thread so onCreate does not wait for the registration.
        Thread(RegisterDeviceTask(license, "3.4.154")).start()
        AccountHelper.getOrCreateAccount(this)

        // smart access: a value of -1 (not configured) registers nothing
        GeofenceBroadcastReceiver.setup(this,
            configuration.readObjects("smart_access_geofences", tClass = GeofenceConfiguration::class.java), this)
        IntervalBroadcastReceiver.setup(this, configuration.readStringAsInt("smart_access_interval", -1), this)
        LocationUpdateBroadcastReceiver.setup(this,
            configuration.readStringAsInt("smart_access_location_update_interval", -1), this)
        UserActivityBroadcastReceiver.setup(this,
            configuration.readStringAsInt("smart_access_activity_detection_interval", -1), this)
    }

    /**
     * Stores the managed configuration (app restrictions), then reads the license, whose key may
     * come from it, and writes the Kerberos config from both.
     */
    fun loadConfiguration() {
        ManagedConfigLoader(this, configuration).loadRestrictions()
        // Each call builds a new LicenseManager, which reads the licence again.
        license = LicenseManager(this)
        // refresh only queues work on the dispatcher and returns at once, so krb5.conf is not yet
        // written when this method ends.
        KerberosConfig.refresh()
    }

    override fun getLicense(): License = license.license

    // The credentials are dropped on the dispatcher; the status screen refreshes after that.
    override fun logout(context: Context) {
        KerberosConfig.dispatcher.enqueue(NativeSyncAction)
        // enqueue returns at once, so this broadcast goes out without waiting for NativeSyncAction
        // to run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("USER_UPDATE"))
    }
}
