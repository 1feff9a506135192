package com.alvenor.utils.dorrodor.properties

/**
 * Return specified value when requested
 */
class StaticIntDorroDorContextProperty(name: String, val value: Int) : DorroDorContextProperty(name) {
    /**
     * Fixed at construction, so every call returns the same Int.
     */
    override fun getValue(): Any {
        return this.value
    }
}
