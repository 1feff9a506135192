/*
 * Reads and writes typed settings in the app's default SharedPreferences, letting a license-based
 * restriction map replace some read values. String, boolean and int reads pass the stored value
 * through readPermissionedValue, so a restricted key can return its configured value.
 * readStringAsInt and readObjects build on readString and see the same replacement. Writes go
 * straight to preferences with a synchronous commit.
 */
package app.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.license.LicenseHolder
import app.license.model.License
import app.license.model.LicenseRestriction
import com.fasterxml.jackson.databind.ObjectMapper

class LicensedSettings(
	context: Context,
	private val licenseSource: LicenseHolder = DefaultLicenseSource(),
	private val permissionMap: Map<String, LicenseRestriction> = emptyMap()
) {

	private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

	// A key listed in permissionMap yields its configured value when the current license type is listed for it
	// or when the license is not valid; otherwise the stored value is returned.
	private fun readPermissionedValue(key: String, defaultValue: Any): Any {
		return if (
			permissionMap.containsKey(key) &&
			(permissionMap.getValue(key).licenseTypes.contains(licenseSource.getLicense().licenseType) ||
				!licenseSource.getLicense().isValid())
		)
			// The configured value must have the type the caller casts to, so a String value read
			// through readBoolean throws ClassCastException.
			permissionMap.getValue(key).value
		else
			defaultValue
	}

	fun readStringAsInt(key: String, defaultValue: Int = 0): Int {
		// A missing key returns defaultValue here without consulting permissionMap, even if the
		// key is restricted.
		return if (preferences.contains(key)) {
			// For example, stored "42" gives 42, and stored "abc" gives defaultValue.
			readString(key, "$defaultValue").toIntOrNull() ?: defaultValue
		} else {
			defaultValue
		}
	}

	fun readString(key: String, defaultValue: String = ""): String {
		return readPermissionedValue(key, preferences.getString(key, defaultValue) ?: defaultValue) as String
	}

	@SuppressLint("ApplySharedPref")
	fun writeString(key: String, value: String, allowOverride: Boolean = true): Boolean {
		// With allowOverride false, an existing key is left unchanged and false is returned;
		// otherwise the result is commit's success flag.
		if (!allowOverride && preferences.contains(key)) return false
		return preferences.edit().putString(key, value).commit()
	}

	fun readBoolean(key: String, defaultValue: Boolean): Boolean {
		return readPermissionedValue(key, preferences.getBoolean(key, defaultValue)) as Boolean
	}

	@SuppressLint("ApplySharedPref")
	fun writeBoolean(key: String, value: Boolean, allowOverride: Boolean = true): Boolean {
		if (!allowOverride && preferences.contains(key)) return false
		return preferences.edit().putBoolean(key, value).commit()
	}

	fun readInt(key: String, defaultValue: Int = 0): Int {
		return readPermissionedValue(key, preferences.getInt(key, defaultValue)) as Int
	}

	@SuppressLint("ApplySharedPref")
	fun writeInt(key: String, value: Int, allowOverride: Boolean = true): Boolean {
		if (!allowOverride && preferences.contains(key)) return false
		return preferences.edit().putInt(key, value).commit()
	}

	fun <T> readObjects(key: String, defaultValue: String = "[]", tClass: Class<T>): List<T> {
		val mapper = ObjectMapper()
		val listClass = mapper.typeFactory.constructCollectionType(ArrayList::class.java, tClass)
		return try {
			// The default "[]" parses to an empty list, and any failure, including a cast error
			// from readString, also yields an empty list.
			mapper.readValue<List<T>?>(readString(key, defaultValue), listClass) ?: emptyList()
		} catch (e: Exception) {
			emptyList()
		}
	}

	internal class DefaultLicenseSource : LicenseHolder {
		/**
		 * Returns a new License() on each call.
		 */
		override fun getLicense(): License = License()
	}
}
