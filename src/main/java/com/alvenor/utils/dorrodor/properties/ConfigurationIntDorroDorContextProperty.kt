/*
 * Reads an integer from LicensedSettings under the configured key, falling back to the supplied
 * default, and returns it as this property's value.
 */
package com.alvenor.utils.dorrodor.properties

import app.config.LicensedSettings

/**
 * Fetch a value from the provided Configuration instance
 */
class ConfigurationIntDorroDorContextProperty(name: String, private val configurationKey: String, private val defaultValue: Int, val configuration: LicensedSettings) : DorroDorContextProperty(name) {
    override fun getValue(): Any {
        return this.configuration.readInt(this.configurationKey, this.defaultValue)
    }
}
