// Stand-in for the native Duktape JavaScript engine (com.squareup.duktape): the calls the app makes, over Mozilla Rhino.
package com.squareup.duktape

import java.io.Closeable
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

class Duktape(private val context: Long) : Closeable {

    private val scope = scopes.getValue(context)

    /** Binds each method of the interface [type] as a function of a plain JS object named [name]. */
    fun <T> set(name: String, type: Class<T>, obj: T) = enter { cx ->
        val target = cx.newObject(scope)
        // The library's set rejects a type that is not an interface and an overloaded method name;
        // this one binds every method, so a later overload replaces an earlier one.
        for (method in type.methods) {
            ScriptableObject.putProperty(target, method.name, object : BaseFunction() {
                override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? = try {
                    Context.javaToJS(method.invoke(obj, *Array(method.parameterCount) { i ->
                        args.getOrNull(i)?.takeUnless { it is Undefined }?.let { Context.jsToJava(it, method.parameterTypes[i]) }
                    }), scope)
                } catch (e: InvocationTargetException) {
                    throw Context.throwAsScriptRuntimeEx(e)
                }
            })
        }
        ScriptableObject.putProperty(scope, name, target)
    }

    /** The script's result as a String, Double, Boolean or null; a JS error is thrown with its message. */
    fun evaluate(script: String): Any? = enter { cx ->
        try {
            when (val result = cx.evaluateString(scope, script, "?", 1, null)) {
                is CharSequence -> result.toString()
                is Number -> result.toDouble()
                is Boolean -> result
                else -> null
            }
        } catch (e: RhinoException) {
            // The library throws DuktapeException here, not a plain RuntimeException.
            throw RuntimeException(e.details(), e)
        }
    }

    override fun close() {
        scopes.remove(context)
    }

    companion object {
        private val scopes = ConcurrentHashMap<Long, ScriptableObject>()
        private val ids = AtomicLong()

        fun createContext(): Long = ids.incrementAndGet().also { scopes[it] = enter { cx -> cx.initStandardObjects() } }

        private fun <R> enter(block: (Context) -> R): R =
            Context.enter().use { it.languageVersion = Context.VERSION_ES6; block(it) }
    }
}
