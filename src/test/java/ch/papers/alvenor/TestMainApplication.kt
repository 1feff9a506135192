/*
 * Prepares the Robolectric device before MainApplication.onCreate runs: it installs the key store
 * provider and sets an empty restrictions bundle.
 */
package ch.papers.alvenor

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import host.AndroidKeyStoreProvider
import org.robolectric.Shadows.shadowOf

/**
 * The host's part under Robolectric (picked up by name for MainApplication): what a device gives the
 * app before it starts, an AndroidKeyStore provider and an empty set of app restrictions.
 */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        shadowOf(getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager).setApplicationRestrictions(Bundle())
        // super runs last, so startup code already finds both.
        super.onCreate()
    }
}
