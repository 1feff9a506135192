/*
 * Decides whether to approve, deny or report an error for an access event by running a JavaScript
 * rule set kept Base64-encoded in the settings under smart_access_rules. The rules are decoded
 * once per instance. Each evaluate call then starts its own thread, builds a context of event,
 * resource and requesting package, and opens a fresh Duktape engine. A DorroDorEnvironment built
 * from the activity or the plain context is bound into that engine as environment, helper
 * functions are defined around it, and then the rules run. The environment's accessState, read
 * after the run, decides whether an error is reported or access is denied by default.
 */
package com.alvenor.utils.dorrodor

import android.content.Context
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import app.config.LicensedSettings
import com.alvenor.utils.dorrodor.properties.StaticStringDorroDorContextProperty
import com.squareup.duktape.Duktape

class DorroDor(
    private val context: Context,
    private val configuration: LicensedSettings,
    private val authenticatorSource: AuthenticatorSource
) {
    /**
     * Decoded once at construction, so a settings change needs a new instance; null marks a value
     * that is not valid Base64, which evaluate reports through errorCallback on every call.
     */
    private val executionPayload =
        configuration.readString("smart_access_rules", "").let { rulesBase64Payload ->
            try {
                String(Base64.decode(rulesBase64Payload, Base64.DEFAULT), Charsets.UTF_8)
            } catch (exception: Exception) {
                null
            }
        }

    /**
     * Set only by the secondary constructor; when present, evaluate builds the environment from
     * the activity instead of the plain context.
     */
    private var fragmentActivity: FragmentActivity? = null

    /**
     * Hands the activity to the primary constructor as its Context and also keeps it, so later
     * evaluations can give the environment the activity itself.
     */
    constructor(
        fragmentActivity: FragmentActivity,
        configuration: LicensedSettings,
        authenticatorSource: AuthenticatorSource
    ) :
            this(fragmentActivity as Context, configuration, authenticatorSource) {
        this.fragmentActivity = fragmentActivity
    }

    /**
     * Returns at once; the outcome arrives later on a background thread, so callbacks must not
     * touch views directly, and the default errorCallback turns any error into a denial.
     */
    fun evaluate(
        event: String,
        resource: String?,
        requestingPackageName: String?,
        approvalCallback: () -> Unit,
        denyCallback: () -> Unit,
        errorCallback: (errorMessage: String) -> Unit = { denyCallback() }
    ) {
        // Each call gets its own thread and its own engine, so concurrent evaluations share no
        // script state, only what the environment persists through store and load.
        Thread {
            if (executionPayload == null) {
                errorCallback("smart_access_rules is not valid Base64")
            } else if (executionPayload.isNotBlank()) {
                // The properties are serialized by toJson into the script's global context, so
                // rules read event, resource and requesting_package_name there; a null resource or
                // package becomes an empty string.
                DorroDorContext(context, configuration).apply {
                    properties.add(StaticStringDorroDorContextProperty("event", event))
                    properties.add(StaticStringDorroDorContextProperty("resource", resource ?: ""))
                    properties.add(StaticStringDorroDorContextProperty("requesting_package_name", requestingPackageName ?: ""))
                    // A zero handle means Duktape could not create an engine, and this is raised
                    // as OutOfMemoryError before any script runs.
                    val duktapeContext = Duktape.createContext()
                    if (duktapeContext == 0L) {
                        throw OutOfMemoryError("Cannot create Duktape instance")
                    }

                    Duktape(duktapeContext).run {
                        // Inside run, this is the Duktape engine, so the outer context needs the
                        // labelled reference in the fallback branch.
                        val environment = fragmentActivity
                            ?.let { DorroDorEnvironment(it, approvalCallback, denyCallback, authenticatorSource) }
                            ?: DorroDorEnvironment(this@DorroDor.context, approvalCallback, denyCallback, authenticatorSource)
                        set(
                            "environment",
                            DorroDorEnvironmentInterface::class.java,
                            environment
                        )
                        // The prelude runs before the rules in the same engine. It defines context
                        // and wraps the environment's string-based raw calls so rules pass and
                        // receive objects: headers, object bodies and package lists are
                        // JSON-encoded, and responses are parsed. utils.requestOnce caches a
                        // callback's result per storageKey through environment store and load, and
                        // reuses it until more than timeout seconds (default 10) have passed. For
                        // example, with timeout 10 a biometric prompt at second 100 is reused up
                        // to second 110 and asked again at 111; with nothing stored the last time
                        // reads as 0, so the first call always runs.
                        evaluate(
                            "\n" +
                                    "context=${toJson()}" +
                                    ";\n" +
                                    "environment.get = function(url, headers) {\n" +
                                    "    return JSON.parse(environment.rawGet(url, JSON.stringify(headers)));\n" +
                                    "};\n" +
                                    "environment.post = function(url, headers, body) {\n" +
                                    "    return JSON.parse(environment.rawPost(url, JSON.stringify(headers), body instanceof Object ? JSON.stringify(body) : body));\n" +
                                    "};\n" +
                                    "environment.put = function(url, headers, body) {\n" +
                                    "    return JSON.parse(environment.rawPut(url, JSON.stringify(headers), body instanceof Object ? JSON.stringify(body) : body));\n" +
                                    "};\n" +
                                    "environment.delete = function(url, headers) {\n" +
                                    "    return JSON.parse(environment.rawDelete(url, JSON.stringify(headers)));\n" +
                                    "};\n" +
                                    "environment.disableApplications = function(packageNames) {\n" +
                                    "    return environment.rawDisableApplications(JSON.stringify(packageNames));\n" +
                                    "};\n" +
                                    "environment.enableApplications = function(packageNames) {\n" +
                                    "    return environment.rawEnableApplications(JSON.stringify(packageNames));\n" +
                                    "};\n" +
                                    "\n" +
                                    "utils = {};\n" +
                                    "utils.needleInHaystack = function(needle, haystack) {\n" +
                                    "    return haystack.indexOf(needle) > -1;\n" +
                                    "};\n" +
                                    "utils.requestOnce = function(callback, storageKey, timeout) {\n" +
                                    "    if(timeout==undefined){\n" +
                                    "        timeout = 10;\n" +
                                    "    }\n" +
                                    "    const lastRequestTimestampSeconds = parseInt(environment.load(\"requestOnce__lastRequestTimestampSeconds__\" + storageKey, \"0\"));\n" +
                                    "    const lastResponse = environment.load(\"requestOnce__lastResponse__\" + storageKey, \"\");\n" +
                                    "    const currentTimestampSeconds = Math.round(new Date().getTime() / 1000)\n" +
                                    "    if (currentTimestampSeconds - lastRequestTimestampSeconds > timeout) {\n" +
                                    "        const currentResponse = callback();\n" +
                                    "        environment.store(\"requestOnce__lastRequestTimestampSeconds__\" + storageKey, \"\" + currentTimestampSeconds);\n" +
                                    "        environment.store(\"requestOnce__lastResponse__\" + storageKey, \"\" + currentResponse);\n" +
                                    "        return currentResponse;\n" +
                                    "    } else {\n" +
                                    "        return lastResponse;\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "utils.requestOnceBiometrics = function(timeout){\n" +
                                    "    return utils.requestOnce(function(){return environment.requestBiometrics()}, \"requestOnceBiometrics\", timeout);\n" +
                                    "};\n" +
                                    "utils.showOnceAlert = function(title, message, timeout){\n" +
                                    "    return utils.requestOnce(function(){return environment.showAlert(title,message)}, \"showOnceAlert\", timeout);\n" +
                                    "};\n" +
                                    "utils.showOnceDialog = function(title, message, timeout){\n" +
                                    "    return utils.requestOnce(function(){return environment.showDialog(title,message)}, \"showOnceDialog\", timeout);\n" +
                                    "};\n" +
                                    ""
                        )
                        try {
                            // The rules see the context, environment and utils globals left by the
                            // prelude.
                            evaluate(executionPayload)
                        } catch (exception: Exception) {
                            // An error after accept or deny leaves that outcome as the only one.
                            if (environment.accessState == DorroDorEnvironment.AccessState.NONE) {
                                // Setting ERROR here keeps the finally block from also calling
                                // denyCallback.
                                environment.accessState = DorroDorEnvironment.AccessState.ERROR
                                errorCallback(exception.message ?: "")
                            }
                        } finally {
                            // The engine is closed first, so the fallback denial runs with native
                            // resources already released.
                            close()

                            // make sure to deny access when no explicit approval has been received
                            if (environment.accessState == DorroDorEnvironment.AccessState.NONE) {
                                denyCallback()
                            }
                        }
                    }
                }
            } else {
                // A blank rule set approves at once without creating an engine.
                approvalCallback()
            }
        }.start()
    }
}
