/*
 * Copies the app's managed configuration restrictions into LicensedSettings, and does nothing when
 * the stored "debug" flag is true. In compatibility mode it first stores false for each manifest
 * boolean restriction missing from the applied set. It then writes each applied String or Boolean
 * value under its own key. Those defaults only cover absent keys, so they never replace an applied
 * value.
 */
package app.config

import android.content.Context
import android.content.RestrictionEntry
import android.content.RestrictionsManager

/**
 * This is a class responsible for loading restrictions (managed configurations) and saving them
 * locally into {@link LicensedSettings}.
 */
class ManagedConfigLoader(val context: Context, val configuration: LicensedSettings) {

    fun loadRestrictions() {
        if (!configuration.readBoolean("debug", false)) {
            val manager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
            val restrictions = manager.applicationRestrictions
            val keys = restrictions.keySet()

            // The compatibility flag is itself read from the applied restrictions, so it counts as
            // off when absent.
            if (restrictions.getBoolean("is_managed_configurations_compatibility_mode_enabled", false)) {
                val managedConfigurationsList = manager.getManifestRestrictions(context.packageName)
                val filtered = arrayListOf<RestrictionEntry>()

                managedConfigurationsList.filterTo(filtered) {
                    it.type == RestrictionEntry.TYPE_BOOLEAN
                }

                // By default boolean values are not passed as a restriction with its key and value
                // so we need to filter not selected boolean values and save them by ourselves with key
                // and false value.
                for (restriction in filtered) {
                    // Boolean restrictions left unselected are absent from keys, so without this
                    // write their stored values would stay whatever they were before.
                    if (!keys.contains(restriction.key)) {
                        configuration.writeBoolean(restriction.key, false, true)
                    }
                }
            }

            // Iterate through all restrictions, do nothing if no restriction was set.
            if (keys.size > 0) {
                for (key in keys) {
                    // Only String and Boolean values are stored; restrictions of any other type,
                    // such as integers or bundles, are skipped.
                    when (restrictions.get(key)) {
                        is String -> configuration.writeString(key, restrictions.getString(key, ""), true)
                        is Boolean -> configuration.writeBoolean(key, restrictions.getBoolean(key), true)
                    }
                }
            }
        }
    }
}
