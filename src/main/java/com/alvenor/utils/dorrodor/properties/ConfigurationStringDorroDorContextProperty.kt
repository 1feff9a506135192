/*
 * Reads a string from LicensedSettings under the configured key, falling back to the supplied
 * default.
 */
package com.alvenor.utils.dorrodor.properties

import app.config.LicensedSettings

/**
 * Fetch a value from the provided Configuration instance
 */
open class ConfigurationStringDorroDorContextProperty(name: String, private val configurationKey: String, private val defaultValue: String, val configuration: LicensedSettings) : DorroDorContextProperty(name) {
    /**
     * The return type is Any? so that subclasses can narrow it.
     */
    override fun getValue(): Any? {
        return this.configuration.readString(this.configurationKey, this.defaultValue)
    }
}
