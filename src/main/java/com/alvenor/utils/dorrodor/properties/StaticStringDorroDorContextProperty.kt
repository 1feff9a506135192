/*
 * Returns the fixed string given at construction as the property's value.
 */
package com.alvenor.utils.dorrodor.properties

/**
 * Return specified value when requested
 */
class StaticStringDorroDorContextProperty(name: String, private val value: String) : DorroDorContextProperty(name) {
    override fun getValue(): String {
        return this.value
    }
}
