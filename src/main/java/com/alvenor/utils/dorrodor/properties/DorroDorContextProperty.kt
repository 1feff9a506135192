/*
 * Base class for context values: each subclass passes a fixed key and overrides getValue.
 */
package com.alvenor.utils.dorrodor.properties

/**
 * One named value of the DorroDor context. getValue is called each time the context is turned
 * into JSON; a null value leaves the name out.
 */
abstract class DorroDorContextProperty(val name: String) {
    abstract fun getValue(): Any?
}
