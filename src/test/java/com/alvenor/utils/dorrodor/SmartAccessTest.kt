/*
 * Robolectric tests for DorroDor, which runs the script stored Base64 encoded in
 * smart_access_rules and reports accept, deny or error through three callbacks. evaluate writes
 * the rules, starts one AUTHENTICATOR_OPEN evaluation, returns the first result and checks that no
 * second callback fires. Other tests reach the script's environment bridge for HTTP, storage,
 * device policy, dialogs, biometrics and logout, as well as the troubleshooting pager. Others
 * check the receivers that feed geofence, location and activity data into DorroDorContext and fire
 * rule events, and the location permission prompt. Two shadows adjust Robolectric: one for device
 * policy grant states with no admin, one for geocoding.
 */
package com.alvenor.utils.dorrodor

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import app.auth.prompt.FixedPromptResponder
import app.auth.ui.TicketStatusFragment
import app.config.Constants
import ch.papers.alvenor.MainActivity
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.NativeDriver
import com.alvenor.authenticator.R
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationResult
import host.Kdc
import host.open
import host.until
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import unnamed.DorroDorTroubleshootStatusFragment

/**
 * Device owner component set in environmentBridge, and the admin DelegatedPolicy uses when a call
 * passes none.
 */
private val OWNER = ComponentName("com.alvenor.authenticator", "Owner")

/** Robolectric's grant states take no null admin (a delegated app): the device owner's stands in. */
@Implements(DevicePolicyManager::class)
class DelegatedPolicy : ShadowDevicePolicyManager() {
    // A null admin becomes OWNER for both set and get, so a grant made through delegation is read
    // back from the same record.
    @Implementation override fun setPermissionGrantState(a: ComponentName?, p: String, q: String, s: Int) = super.setPermissionGrantState(a ?: OWNER, p, q, s)
    @Implementation override fun getPermissionGrantState(a: ComponentName?, p: String, q: String) = super.getPermissionGrantState(a ?: OWNER, p, q)
}

/** The device's geocoding backend: Switzerland south of 47.5°, else Germany. */
@Implements(Geocoder::class)
class CountryGeocoder {
    /**
     * For example, latitude 47.4 gives "CH" and 52.5 gives "DE", which backgroundTriggers expects
     * as the country after its last location.
     */
    @Implementation fun getFromLocation(lat: Double, lon: Double, n: Int) = listOf(Address(Locale.ROOT).apply { countryCode = if (lat < 47.5) "CH" else "DE" })
}

@RunWith(RobolectricTestRunner::class)
class SmartAccessTest {
    /**
     * Getters, so a replaced MainApplication.configuration is always the one used.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    private val settings get() = MainApplication.configuration

    /**
     * Rules are stored Base64 encoded, the form DorroDor reads them in.
     */
    private fun rules(js: String) = settings.writeString("smart_access_rules", Base64.encodeToString(js.toByteArray(), Base64.DEFAULT))

    /**
     * With a FragmentActivity the engine gets it as UI context, otherwise only the application.
     * step runs on every poll so a test can answer dialogs while it waits. After the first result,
     * a 100 ms pause and an empty second poll check that exactly one callback fired.
     */
    private fun evaluate(js: String?, ui: FragmentActivity? = null, step: () -> Unit = {}): String {
        js?.let { rules(it) }
        val result = LinkedBlockingQueue<String>()
        (ui?.let { DorroDor(it, settings, app) } ?: DorroDor(app, settings, app))
            .evaluate("AUTHENTICATOR_OPEN", "r", "p", { result.add("accept") }, { result.add("deny") }, { result.add("error $it") })
        until { step(); result.isNotEmpty() }
        return result.poll().also { Thread.sleep(100); assertNull(result.poll()) }
    }

    /**
     * Depth-first search for the first EditText in a view tree, used to type into a dialog's input
     * field.
     */
    private fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    @Test
    fun rulesDecide() {
        // With no rules written, the outcome is accept.
        assertEquals("accept", evaluate(null))
        assertEquals("accept", evaluate("if (context.event == 'AUTHENTICATOR_OPEN' && context.resource == 'r' && context.requesting_package_name == 'p' && context.connection_type) environment.accept(); else environment.deny()"))
        // The first decision wins: a later accept, or an error thrown after an accept, is ignored.
        assertEquals("deny", evaluate("environment.deny(); environment.accept()"))
        assertEquals("accept", evaluate("environment.accept(); nope()"))
        // A script that ends without deciding counts as deny.
        assertEquals("deny", evaluate("var decided = false"))
        // An uncaught error before any decision is reported as error, with the script engine's
        // message.
        assertEquals("error ReferenceError: \"nope\" is not defined.", evaluate("nope()"))
        settings.writeString("smart_access_rules", "abcde")
        // These five characters are not valid Base64, and the error names the setting.
        assertEquals("error smart_access_rules is not valid Base64", evaluate(null))
    }

    @Test
    @Config(shadows = [DelegatedPolicy::class])
    fun environmentBridge() {
        val server = MockWebServer()
        // Four responses with codes 200 to 203 answer GET, POST, PUT and DELETE in that order. The
        // DELETE therefore gets 203, and the stored value becomes "hi203".
        repeat(4) { server.enqueue(MockResponse().setResponseCode(200 + it).setBody("hi")) }
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(OWNER)
        // The app holds the package-access delegation from OWNER, and DelegatedPolicy maps its
        // null admin to OWNER.
        dpm.setDelegatedScopes(OWNER, app.packageName, listOf(DevicePolicyManager.DELEGATION_PACKAGE_ACCESS))
        listOf("org.a", "org.b").forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
        // org.b starts suspended and hidden, so enableApplications can be seen to clear both.
        dpm.setPackagesSuspended(OWNER, arrayOf("org.b"), true)
        dpm.setApplicationHidden(OWNER, "org.b", true)
        val u = server.url("/")
        // requestOnce with the same key runs f only once and returns its stored result: the second
        // call gives '1' and n stays 1. Accept is reached only if every bridge call in the chain
        // succeeds, and disableApplications still runs after it.
        assertEquals("accept", evaluate("""
            var g = environment.get('${u}g', [{key: 'X-K', value: 'v'}]);
            environment.post('${u}p', [], {a: 1}); environment.put('${u}u', [], 'x');
            environment.store('k', g.body + environment.delete('${u}d').status_code);
            var n = 0, f = function() { return ++n; };
            utils.requestOnce(f, 'o');
            var p = 'android.permission.CAMERA';
            if (environment.load('k', '') == 'hi203' && utils.requestOnce(f, 'o') == '1' && n == 1
              && environment.grantPermission('$ACCESS_FINE_LOCATION') && environment.revokeApplicationPermission('org.a', p)
              && !environment.hasPermissionGranted('org.a', p) && environment.grantApplicationPermission('org.a', p)
              && environment.hasPermissionGranted('org.a', p) && environment.enableApplications(['org.b'])) environment.accept();
            environment.disableApplications(['org.a'])"""))
        // Each request prints method, path, X-K header and body. Only GET sent the header, POST
        // sent the object as JSON, and DELETE had an empty body.
        assertEquals("GET /g v , POST /p null {\"a\":1}, PUT /u null x, DELETE /d null ",
            (1..4).joinToString { server.takeRequest().run { "$method $path ${getHeader("X-K")} ${body.readUtf8()}" } })
        // 0 is PERMISSION_GRANTED, set by grantPermission in the script.
        assertEquals(0, app.checkSelfPermission(ACCESS_FINE_LOCATION))
        // disableApplications hid org.a, and enableApplications cleared org.b's hidden and
        // suspended flags.
        assertTrue(dpm.isApplicationHidden(null, "org.a") && !dpm.isApplicationHidden(null, "org.b") && !dpm.isPackageSuspended(null, "org.b"))
        // Without a UI context, showAlert fails and the error callback gets the wrapped exception.
        assertTrue(evaluate("environment.showAlert('t', 'm')").startsWith("error Wrapped com.alvenor.utils.UIContextRequiredException"))
        server.shutdown()
    }

    @Test
    fun dialogsBiometricsAndLogout() {
        // The login gives the status screen a ticket, so the logout can be seen to remove it.
        Kdc.configure("alice")
        NativeDriver.login("alice", FixedPromptResponder("alice-pass"))
        // Biometrics are reported unavailable, so requestBiometrics returns false and the
        // no_biometrics toast is shown.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.supportFragmentManager.findFragmentById(R.id.container) as TicketStatusFragment
        until { status.isLoggedIn }
        // The step answers each open AlertDialog: it types into the first text field, if there is
        // one, and presses the positive button. The alert has no field, and the question dialog
        // returns the typed text to the script.
        assertEquals("accept", evaluate("environment.showAlert('T', 'M'); if (environment.showDialog('T', 'Q') == 'bob' && !environment.requestBiometrics()) { environment.logout(); environment.accept() }", activity) {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.run {
                edit(window!!.decorView)?.setText("bob")
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        })
        assertEquals(app.getString(com.alvenor.utils.R.string.no_biometrics), ShadowToast.getTextOfLatestToast())
        // The logout in the script clears the tickets, so the status screen leaves its logged-in
        // state.
        until { !status.isLoggedIn }
        assertEquals(0, NativeDriver.ticketCount())
    }

    @Test
    fun troubleshootingTabs() {
        // FILES_OPEN on f accepts, FILES_OPEN on anything else throws, other events besides
        // AUTHENTICATOR_OPEN deny, and AUTHENTICATOR_OPEN accepts.
        rules("if (context.event == 'FILES_OPEN' && context.resource == 'f' && context.requesting_package_name == 'p') environment.accept(); else if (context.event == 'FILES_OPEN') nope(); else if (context.event != 'AUTHENTICATOR_OPEN') environment.deny(); else environment.accept()")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.open(R.id.action_smart_access_troubleshoot)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // The first tab shows the context as JSON, and refresh rebuilds it with the username just
        // written.
        assertTrue(text(R.id.etCurrentContext).contains("\"connection_type\": \"CELLULAR\""))
        settings.writeString("username", "dora")
        toolbar.menu.findItem(R.id.action_refresh).actionView!!.performClick()
        assertTrue(text(R.id.etCurrentContext).contains("\"username\": \"dora\""))

        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        // Picks the operation by enum ordinal, which must match its spinner position, fills
        // resource and package, and triggers. It then clears the result so the next call does not
        // see the old text.
        fun emulate(op: String, resource: String): String {
            activity.findViewById<Spinner>(R.id.spAction).setSelection(Constants.Operation.valueOf(op).ordinal)
            activity.findViewById<EditText>(R.id.etResource).setText(resource)
            activity.findViewById<EditText>(R.id.etRequestingPackageName).setText("p")
            activity.findViewById<View>(R.id.btnTrigger).performClick()
            until { text(R.id.txtEvaluationResult).isNotEmpty() }
            return text(R.id.txtEvaluationResult).also { activity.findViewById<TextView>(R.id.txtEvaluationResult).text = "" }
        }
        // Worked through the rules: FILES_OPEN on f gives Allow, FILES_READ_FILE falls to the deny
        // branch, and FILES_OPEN on g throws from nope().
        assertEquals("Evaluation result: Allow", emulate("FILES_OPEN", "f"))
        assertEquals("Evaluation result: Deny", emulate("FILES_READ_FILE", "f"))
        assertEquals("Evaluation result: Error ReferenceError: \"nope\" is not defined.", emulate("FILES_OPEN", "g"))
        activity.findViewById<View>(R.id.btnTrigger).performClick()
        pager.setCurrentItem(3, false) // the result arrives after its page's view has gone
        // The pause and idle let the late result arrive after its view is gone.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        // Kept so reset can be checked to restore the loaded rules after an edit.
        val loaded = String(Base64.decode(settings.readString("smart_access_rules"), 0))
        pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(loaded, text(R.id.txtConfig))
        // Save writes the edited script Base64 encoded and shows it, and reset brings back the
        // loaded text in both places.
        toolbar.menu.performIdentifierAction(R.id.action_edit, 0)
        activity.findViewById<EditText>(R.id.etConfig).setText("environment.deny()")
        toolbar.menu.performIdentifierAction(R.id.action_save, 0)
        assertEquals("environment.deny()", String(Base64.decode(settings.readString("smart_access_rules"), 0)))
        assertEquals("environment.deny()", text(R.id.txtConfig))
        toolbar.menu.performIdentifierAction(R.id.action_reset, 0)
        assertEquals(loaded, String(Base64.decode(settings.readString("smart_access_rules"), 0)))
        assertEquals(loaded, text(R.id.txtConfig))

        // The status page sits in the troubleshoot fragment's child fragment manager. Its result
        // follows the saved rules: Accept for the reset rules, then Deny once it re-evaluates
        // after deny() is saved.
        val page = activity.supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.fragments.filterIsInstance<DorroDorTroubleshootStatusFragment>().single()
        val result = { page.requireView().findViewById<TextView>(R.id.txtEvaluationResult).text.toString() }
        until { result().isNotEmpty() }
        assertEquals("Evaluation result: Accept", result())
        toolbar.menu.performIdentifierAction(R.id.action_edit, 0)
        activity.findViewById<EditText>(R.id.etConfig).setText("environment.deny()")
        toolbar.menu.performIdentifierAction(R.id.action_save, 0)
        pager.currentItem = 3
        until { result() == "Evaluation result: Deny" }
    }

    @Test
    @Config(shadows = [CountryGeocoder::class])
    fun backgroundTriggers() {
        val server = MockWebServer()
        // Every background event posts its event name to the mock server, so the recorded bodies
        // show which events fired.
        rules("environment.post('${server.url("/")}', [], context.event)")
        // The geofence sits at latitude 47.4, which CountryGeocoder puts in CH.
        settings.writeString("smart_access_geofences", """[{"id":"home","latitude":47.4,"longitude":8.5,"radius":100.0,"loiteringDelay":1000}]""")
        settings.writeString("smart_access_interval", "15")
        settings.writeString("smart_access_location_update_interval", "60")
        settings.writeString("smart_access_activity_detection_interval", "1000")
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        app.onCreate()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The interval setting 15 becomes 900000 ms, that is 15 × 60 × 1000, so it is read as
        // minutes. Firing the alarm runs UTILS_ON_INTERVAL.
        assertEquals(900000L, alarms.peekNextScheduledAlarm()!!.interval)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        fun send(intent: Intent) { app.sendBroadcast(intent); shadowOf(Looper.getMainLooper()).idle() }
        // Transition 4 is the geofence dwell and 2 the exit, as the location library defines them.
        fun geofence(transition: Int) = send(Intent(app, GeofenceBroadcastReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(SafeParcelableSerializer.serializeToBytes(
                Geofence.Builder().setRequestId("home").setCircularRegion(47.4, 8.5, 100f).setExpirationDuration(-1).setTransitionTypes(2).build() as SafeParcelable)))
            .putExtra("com.google.android.location.intent.extra.triggering_location", Location("fused")))
        fun locate(lat: Double) = send(Intent(app, LocationUpdateBroadcastReceiver::class.java)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(Location("fused").apply { latitude = lat; longitude = 8.5 }))))
        fun detect(type: Int) = send(Intent(app, UserActivityBroadcastReceiver::class.java)
            .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", ActivityRecognitionResult(DetectedActivity(type, 100), 1, 1)))
        // Sequence: dwell, a location in CH, a location in DE, then STILL followed by WALKING.
        geofence(4)
        locate(47.4)
        locate(52.5)
        detect(DetectedActivity.STILL)
        detect(DetectedActivity.WALKING)
        val context = JSONObject(DorroDorContext(app, settings).toJson())
        // Worked context: ["home"] comes from the dwell, DE and 52.5 from the last location, and
        // WALKING from the last activity.
        assertEquals("""["home"] DE 52.5 8.5 WALKING""", listOf("in_geofence", "country", "latitude", "longitude", "activity_type").joinToString(" ") { context.get(it).toString() })
        // The exit empties in_geofence.
        geofence(2)
        assertEquals("[]", JSONObject(DorroDorContext(app, settings).toJson()).get("in_geofence").toString())
        // The nine bodies are sorted because they arrive from different receivers in no fixed
        // order. They are one each of country update, geofence exit, interval, in-geofence and
        // activity change, plus two location updates and two activity updates.
        assertEquals("UTILS_ON_COUNTRY_UPDATE UTILS_ON_EXIT_GEOFENCE UTILS_ON_INTERVAL UTILS_ON_IN_GEOFENCE UTILS_ON_LOCATION_UPDATE UTILS_ON_LOCATION_UPDATE UTILS_ON_USER_ACTIVITY_CHANGE UTILS_ON_USER_ACTIVITY_UPDATE UTILS_ON_USER_ACTIVITY_UPDATE",
            List(9) { server.takeRequest(20, TimeUnit.SECONDS)!!.body.readUtf8() }.sorted().joinToString(" "))
        server.shutdown()
    }

    @Test
    fun locationPermission() {
        rules("environment.accept()")
        settings.writeString("smart_access_location_update_interval", "60")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // With a location interval set and no permission granted, the toolbar offers a permission
        // action. Its dialog's positive button requests fine location and activity recognition
        // together.
        assertTrue(menu.findItem(R.id.action_permission).isVisible)
        menu.performIdentifierAction(R.id.action_permission, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(3883, request.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION, "android.permission.ACTIVITY_RECOGNITION"), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // After the grant, invalidating the menu hides the action.
        activity.invalidateOptionsMenu()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(menu.findItem(R.id.action_permission).isVisible)
    }
}
