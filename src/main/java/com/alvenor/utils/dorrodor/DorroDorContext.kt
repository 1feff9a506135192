/*
 * Collects a fixed list of named values about the platform, account settings, device state,
 * location and runtime, and turns them into one JSON object. Each entry in the list supplies a
 * name and a getValue(). toJson walks the list in order and writes each value under its name.
 * getValue is called for every property on each toJson call.
 */
package com.alvenor.utils.dorrodor

import android.content.Context
import android.os.Build
import app.config.LicensedSettings
import com.alvenor.utils.dorrodor.properties.ActivityTypeDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.BatteryChargingDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.BatteryLevelDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.ConfigurationIntDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.ConfigurationStringDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.ConnectivityTypeDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.CountryDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.CustomPayloadDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.GeofenceDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.LatitudeDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.LocalTimeDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.LongitudeDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.DorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.StaticIntDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.StaticStringDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.TimestampDorroDorContextProperty
import com.alvenor.utils.dorrodor.properties.WifiSSIDDorroDorContextProperty
import org.json.JSONObject

public class DorroDorContext(
	val context: Context,
	val configuration: LicensedSettings
) {
	/**
	 * List order sets the order in which keys are written. If two entries share a name, the later
	 * put replaces the earlier value, so only the last one is kept.
	 */
	val properties = arrayListOf<DorroDorContextProperty>(
		/* Platform Context */
		StaticStringDorroDorContextProperty("platform", "ANDROID"),
		StaticIntDorroDorContextProperty("os_version_code", Build.VERSION.SDK_INT),
		StaticStringDorroDorContextProperty("os_version", Build.VERSION.RELEASE),


		/* Account Context */
		ConfigurationIntDorroDorContextProperty("account_expiry", "ACCOUNT_EXPIRATION_TIMESTAMP_KEY", -1, configuration),
		ConfigurationIntDorroDorContextProperty("password_expiry", "PASSWORD_EXPIRATION_TIMESTAMP_KEY", -1, configuration),
		ConfigurationIntDorroDorContextProperty("tgt_expiry", "TGT_EXPIRATION_TIMESTAMP_KEY", -1, configuration),
		ConfigurationStringDorroDorContextProperty("username", "username", "", configuration),

		/* Device Context */
		BatteryChargingDorroDorContextProperty(context),
		BatteryLevelDorroDorContextProperty(context),
		WifiSSIDDorroDorContextProperty(context),
		ConnectivityTypeDorroDorContextProperty(context),

		ActivityTypeDorroDorContextProperty(context),
		CountryDorroDorContextProperty(context),
		LongitudeDorroDorContextProperty(context),
		LatitudeDorroDorContextProperty(context),

		/* Runtime Context Data */
		GeofenceDorroDorContextProperty(context),
		LocalTimeDorroDorContextProperty(),
		CustomPayloadDorroDorContextProperty(configuration),
		TimestampDorroDorContextProperty()
	)

	public fun toJson(): String {
		val json = JSONObject()

		for (property in properties) {
			// With org.json, putting a null value removes the key instead of storing it. A
			// property whose getValue returns null is therefore missing from the output, not
			// written as null.
			json.put(property.name, property.getValue())
		}

		// The output is pretty-printed with four spaces of indent per nesting level, not as
		// compact JSON.
		return json.toString(4)
	}

}
