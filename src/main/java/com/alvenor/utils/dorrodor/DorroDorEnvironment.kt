/*
 * Connects a caller to device features: device-policy permission and app visibility control,
 * synchronous HTTP calls whose results come back as JSON text, key-value storage in a
 * SecureStorage named dorroDorEnvironment, blocking dialogs and biometric prompts, and a single
 * accept/deny decision. Policy methods go through PolicyManagerSetter and return false below API
 * 26 without trying. Dialog and biometric methods post work to the UI thread and then wait on a
 * CountDownLatch, so the caller blocks until the UI releases it, and a caller on the main thread
 * would stall the UI. These methods need the FragmentActivity constructor; otherwise
 * runWithUIContext throws UIContextRequiredException.
 */
package com.alvenor.utils.dorrodor

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.widget.EditText
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.alvenor.utils.R
import app.config.SecureStorage
import app.dorrodor.util.AlertDialogRunnable
import app.dorrodor.util.EditTextDialogRunnable
import com.alvenor.utils.UIContextRequiredException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built with a plain Context, fragmentActivity stays null, so every method that goes through
 * runWithUIContext throws.
 */
class DorroDorEnvironment(private val context: Context, private val approveCallback: () -> Unit, private val denyCallback: () -> Unit, private val authenticatorSource: AuthenticatorSource): DorroDorEnvironmentInterface {
    constructor(fragmentActivity: FragmentActivity, approveCallback: () -> Unit, denyCallback: () -> Unit, authenticatorSource: AuthenticatorSource): this(fragmentActivity as Context, approveCallback, denyCallback, authenticatorSource) {
        // Runs after the primary constructor, so the activity is recorded before any UI method can
        // be called.
        this.fragmentActivity = fragmentActivity
    }

    private var fragmentActivity: FragmentActivity? = null
    private val secureStorage = SecureStorage(context, "dorroDorEnvironment")
    /**
     * Starts at NONE, and only accept and deny change it in the shown code; whichever of them runs
     * first fixes the state.
     */
    var accessState = AccessState.NONE

    /**
     * Checks for the activity before running the function and returns its result as Any, which
     * showDialog and authenticateBiometrics cast back.
     */
    private fun runWithUIContext(function: () -> Any): Any {
        if (fragmentActivity == null) throw UIContextRequiredException()
        return function.invoke()
    }

    override fun accept() {
        // accept followed by deny fires approveCallback once; the later deny sees ACCEPT and does
        // nothing.
        if (accessState == AccessState.NONE) {
            accessState = AccessState.ACCEPT
            approveCallback()
        }
    }

    override fun deny() {
        if (accessState == AccessState.NONE) {
            accessState = AccessState.DENY
            denyCallback()
        }
    }

    /**
     * Reads a JSON array into strings, so ["a","b"] gives arrayOf("a","b") and "[]" gives an empty
     * array; malformed JSON throws JSONException.
     */
    fun convertRawJSONToArray(rawJSON: String): Array<String> {
        val buffer = ArrayList<String>()
        val json = JSONArray(rawJSON)
        for (index in 0 until json.length()) {
            val element = json.getString(index)
            buffer += element
        }
        return buffer.toTypedArray()
    }

    override fun grantApplicationPermission(packageName: String, permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PolicyManagerSetter.setApplicationPermission(context, packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        } else {
            false
        }
    }

    override fun grantPermission(permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PolicyManagerSetter.setPermission(context, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        } else {
            false
        }
    }

    override fun hasPermissionGranted(packageName: String, permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PolicyManagerSetter.getApplicationPermission(context, packageName, permission)
        } else {
            false
        }
    }

    /**
     * Returns a JSON object as text, never null, with status_code and body; any exception from
     * executing the call gives status_code -1 and no body.
     */
    fun httpMethodCall(method: String, url: String, rawHeaders: String? = null, rawBody: String? = null): String? {
        var adjustedUrl = url
        var bodyStr: String? = null
        val request = Request.Builder()
        if (adjustedUrl.startsWith("ws:", true)) adjustedUrl = "http:${adjustedUrl.substring(3)}"
        else if (adjustedUrl.startsWith("wss:", true)) adjustedUrl = "https:${adjustedUrl.substring(4)}"

        request.url(adjustedUrl)
        // headers arrive as a JSON array of {"key", "value"} objects
        if (rawHeaders != null && rawHeaders.isNotBlank()) {
            // Header parsing runs before the try, so a non-object element or a missing key or
            // value throws to the caller instead of producing status_code -1.
            val arr = JSONArray(rawHeaders)
            for (i in 0 until arr.length()) {
                val item = arr.get(i) as JSONObject
                request.addHeader(item.getString("key"), item.getString("value"))
            }
        }

        // Has no media type, and is null when rawBody is null.
        val body = rawBody?.toByteArray()?.toRequestBody(null)

        request.method(method, body)

        // A new client is built for every call.
        val httpClient = OkHttpClient()
        val responseObj = JSONObject()

        try {
            // execute() blocks the calling thread until the response arrives or fails.
            val response = httpClient.newCall(request.build()).execute()
            responseObj.put("status_code", response.code)
            // Reads the whole body into memory as a string.
            response.body?.let { bodyStr = it.string() }
            // If bodyStr is still null, JSONObject.put removes the key, so the result is just
            // {"status_code":204} for an empty body.
            responseObj.put("body", bodyStr)
        }
        catch (_: Exception) {
            responseObj.put("status_code", -1)
        }

        return responseObj.toString()
    }

    override fun load(key: String, default: String): String = secureStorage.readString(key, default)

    override fun logout() {
        authenticatorSource.logout(context)
    }

    override fun rawDelete(url: String, rawHeaders: String?): String? = httpMethodCall("DELETE", url, rawHeaders, null)

    override fun rawDisableApplications(rawPackageNames: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // With &&, suspending runs only if hiding succeeded; the JSON is parsed once per call.
            PolicyManagerSetter.setApplicationsHidden(context, convertRawJSONToArray(rawPackageNames), true) &&
                    PolicyManagerSetter.setApplicationsSuspend(context, convertRawJSONToArray(rawPackageNames), true)
        else false
    }

    override fun rawEnableApplications(rawPackageNames: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Unhides first, and unsuspends only if that succeeded.
            PolicyManagerSetter.setApplicationsHidden(context, convertRawJSONToArray(rawPackageNames), false) &&
                    PolicyManagerSetter.setApplicationsSuspend(context, convertRawJSONToArray(rawPackageNames), false)
        else false
    }

    override fun rawGet(url: String, rawHeaders: String?): String? = httpMethodCall("GET", url, rawHeaders, null)

    override fun rawPost(url: String, rawHeaders: String?, payload: String?): String? = httpMethodCall("POST", url, rawHeaders, payload)

    override fun rawPut(url: String, rawHeaders: String?, payload: String?): String? = httpMethodCall("PUT", url, rawHeaders, payload)

    override fun requestBiometrics(): Boolean {
        // Biometric only, with a cancel button on the prompt.
        return authenticateBiometrics(false)
    }

    override fun requestBiometricsWithFallback(): Boolean {
        // Also allows the device PIN, pattern or password.
        return authenticateBiometrics(true)
    }

    override fun revokeApplicationPermission(packageName: String, permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PolicyManagerSetter.setApplicationPermission(context, packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED)
        } else {
            false
        }
    }

    override fun revokePermission(permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PolicyManagerSetter.setPermission(context, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED)
        } else {
            false
        }
    }

    override fun showAlert(title: String, message: String) {
        // The runnable gets the latch and must count it down, or this thread waits forever.
        runWithUIContext {
            val latch = CountDownLatch(1)
            fragmentActivity?.runOnUiThread(AlertDialogRunnable(context, title, message, latch))
            latch.await() // block until the dialog releases the latch
        }
    }

    override fun showDialog(title: String, message: String): String {
        return runWithUIContext {
            val latch = CountDownLatch(1)
            // Created on the calling thread and handed to the dialog; its text is read only after
            // the latch is released.
            val editText = EditText(context)
            fragmentActivity?.runOnUiThread(EditTextDialogRunnable(context, title, message, editText, latch))
            latch.await() // block until the dialog releases the latch
            editText.text.toString()
        } as String
    }

    override fun store(key: String, payload: String): Boolean = secureStorage.writeString(key, payload)

    enum class AccessState {
        NONE,
        ACCEPT,
        DENY,
        ERROR
    }

    /**
     * Returns true only if the prompt reports success; unavailable hardware, an error,
     * cancellation or a rejected attempt all give false.
     */
    private fun authenticateBiometrics(allowPinFallback: Boolean): Boolean {
        // With fallback, the flags are ORed, so either a weak biometric or the device credential
        // is accepted.
        val authFallbackBit = if (allowPinFallback) BIOMETRIC_WEAK or DEVICE_CREDENTIAL else BIOMETRIC_WEAK

        // Checked before runWithUIContext, so without an activity this path returns false instead
        // of throwing; the toast is then skipped because fragmentActivity is null.
        if(BiometricManager.from(context).canAuthenticate(authFallbackBit) != BIOMETRIC_SUCCESS) {
            fragmentActivity?.runOnUiThread {
                Toast.makeText(context, context.getString(R.string.no_biometrics), Toast.LENGTH_LONG).show()
            }
            return false
        }

        return runWithUIContext {
            // Written on the main executor and read after await; the latch orders the write before
            // the read.
            var authenticated = false
            val latch = CountDownLatch(1)
            fragmentActivity?.runOnUiThread {
                // The main executor makes the callbacks run on the UI thread, not on the waiting
                // thread.
                val executor = ContextCompat.getMainExecutor(fragmentActivity!!)
                val callback: BiometricPrompt.AuthenticationCallback = object: BiometricPrompt.AuthenticationCallback() {
                    // Also covers the user cancelling or pressing the negative button.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        latch.countDown()
                    }

                    // BiometricPrompt calls this for a single rejected attempt while the prompt
                    // stays open, so one unrecognized fingerprint ends the wait with false.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        latch.countDown()
                    }

                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        authenticated = true
                        latch.countDown()
                    }
                }
                // Built inside runOnUiThread, since the prompt is tied to the activity.
                val biometricPrompt = BiometricPrompt(fragmentActivity!!, executor, callback)
                val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getString(R.string.please_authenticate))
                    .setAllowedAuthenticators(authFallbackBit)
                // a negative button is not allowed together with device credential authentication
                if (!allowPinFallback) promptInfoBuilder.setNegativeButtonText(context.getString(R.string.cancel))
                val promptInfo = promptInfoBuilder.build()

                biometricPrompt.authenticate(promptInfo)
            }
            // Blocks until one of the three callbacks counts down.
            latch.await()
            authenticated
        } as Boolean
    }
}
