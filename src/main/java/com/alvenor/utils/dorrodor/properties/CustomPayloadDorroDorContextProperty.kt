/*
 * Parses the "smart_access_custom_payload" setting as a JSON object. Text that does not parse,
 * including the empty default, returns null instead of throwing.
 */
package com.alvenor.utils.dorrodor.properties

import app.config.LicensedSettings
import org.json.JSONObject

class CustomPayloadDorroDorContextProperty(configuration: LicensedSettings): ConfigurationStringDorroDorContextProperty("custom_payload", "smart_access_custom_payload", "", configuration) {
    override fun getValue(): JSONObject? {
        val value = super.getValue() as String
        try
        {
            val json = JSONObject(value)
            return json
        }
        catch(e: Exception) {
            return null
        }
    }
}
