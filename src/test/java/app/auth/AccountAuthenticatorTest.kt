/*
 * Tests the account authenticator end to end against a test KDC. A token request goes through the
 * binder of the app's AuthenticatorService, and its answer arrives through the response stub into
 * a queue. The test covers a request with a ticket, one with a remembered password, the prompt
 * activity's path, and rules that deny or fail. Tokens are checked by accepting them with the
 * JDK's GSS-API under the HTTP/localhost keytab. Account visibility per listed package is checked
 * through a shadow of the account manager.
 */
package app.auth

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.auth.prompt.AccountHelper
import app.auth.prompt.FixedPromptResponder
import app.config.CipherUtils
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.NativeDriver
import ch.papers.alvenor.utils.NativeDriverPromptActivity
import com.alvenor.authenticator.R
import host.Kdc
import host.until
import java.security.PrivilegedExceptionAction
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.security.auth.Subject
import javax.security.auth.login.AppConfigurationEntry
import javax.security.auth.login.Configuration
import javax.security.auth.login.LoginContext
import org.ietf.jgss.GSSCredential
import org.ietf.jgss.GSSManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccountManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// the JDK's GSS-API: android-all brings Android's own org.ietf.jgss, which the JDK's Kerberos does not fit
class JdkGssRunner(test: Class<*>) : RobolectricTestRunner(test) {
    /**
     * Keeps the rest of Robolectric's class loader setup and only stops it from acquiring that
     * package, so its classes come from the JVM's own class path.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.ietf.jgss").build()
}

@RunWith(JdkGssRunner::class)
class AccountAuthenticatorTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val settings get() = MainApplication.configuration
    /**
     * Filled on the binder thread by onResult and drained by token() and prompted(); every request
     * is expected to add exactly one bundle.
     */
    private val results = LinkedBlockingQueue<Bundle>()
    /**
     * Errors are ignored, so a request answered through onError adds nothing; poll then times out,
     * returns null, and the !! fails the test.
     */
    private val response = object : IAccountAuthenticatorResponse.Stub() {
        override fun onResult(result: Bundle) { results.add(result) }
        override fun onRequestContinued() {}
        override fun onError(code: Int, message: String) {}
    }
    /**
     * Mechanism, name type and service@host: the host-based HTTP service on localhost, which the
     * keytab used in assertToken accepts.
     */
    private val http = "SPNEGO:HOSTBASED:HTTP@localhost"

    /**
     * Runs before every test, so each one starts with the realm set up for the user whose name
     * assertToken expects.
     */
    @Before
    fun realm() = Kdc.configure("alice")

    // as Android's account service: binds the app's service and asks its authenticator once, on a binder thread
    private fun token(type: String = http): Bundle {
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val binder = Robolectric.buildService(AuthenticatorService::class.java).create().get()
            .onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        // The package name set here is the one the rules in withTicketAfterServiceCheck compare
        // with requesting_package_name. The account type matches the one assertToken checks.
        Thread { IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(response, Account("SampleAuth", "ch.papers.alvenor"),
            type, Bundle().apply { putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, "org.browser") }) }.start()
        // Blocks up to 60 seconds; a timeout gives null and the !! fails the test instead of
        // letting it hang.
        return results.poll(60, TimeUnit.SECONDS)!!
    }

    /**
     * Stores the rule script as standard Base64 of its bytes, replacing any rules a test wrote
     * before.
     */
    private fun rules(js: String) =
        settings.writeString("smart_access_rules", java.util.Base64.getEncoder().encodeToString(js.toByteArray()))

    /**
     * A result of 0 means the login with the fixed password got a ticket.
     */
    private fun kinit() = assertEquals(0, NativeDriver.login("alice", FixedPromptResponder("alice-pass")))

    // the token as HTTP/localhost's keytab accepts it: the client's name
    private fun assertToken(result: Bundle) {
        assertEquals("ch.papers.alvenor", result.getString("accountType"))
        assertTrue(result.containsKey("authAccount"))
        // The default of -1 makes a missing key fail here instead of passing as 0.
        assertEquals(0, result.getInt("spnegoResult", -1))
        val subject = Subject()
        // Logs in as the acceptor from the keytab (isInitiator false, storeKey true), so the
        // Subject holds the service keys that acceptSecContext needs.
        LoginContext("", subject, null, object : Configuration() {
            override fun getAppConfigurationEntry(name: String) = arrayOf(AppConfigurationEntry(
                "com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                mapOf("useKeyTab" to "true", "keyTab" to Kdc.keytab.absolutePath, "storeKey" to "true",
                    "isInitiator" to "false", "doNotPrompt" to "true", "principal" to "HTTP/localhost@${Kdc.REALM}")))
        }).login()
        val bytes = java.util.Base64.getDecoder().decode(result.getString("authtoken"))
        val client = Subject.doAs(subject, PrivilegedExceptionAction {
            // A null credential means the default acceptor credential, taken from the Subject that
            // doAs runs under.
            val context = GSSManager.getInstance().createContext(null as GSSCredential?)
            context.acceptSecContext(bytes, 0, bytes.size)
            // The initiator's name, as decoded from the token, is the result of the privileged
            // action.
            context.srcName.toString()
        })
        assertEquals("alice@${Kdc.REALM}", client)
    }

    @Test
    fun withTicketAfterServiceCheck() {
        kinit()
        // Accepts only the service-authentication event coming from the package that token()
        // names, so the token needs both the ticket and that rule.
        rules("if (context.event == 'AUTHENTICATOR_SERVICE_AUTHENTICATION' && context.requesting_package_name == 'org.browser') environment.accept()")
        assertToken(token())
    }

    @Test
    fun rememberedPasswordLogsInSilently() {
        // No kinit here: the only way to a ticket is the encrypted remembered password.
        settings.writeString("REMEMBERED_PASSWORD_CACHE", CipherUtils.encryptPayload("alice-pass", CipherUtils.createEncryptCipher()))
        assertToken(token())
    }

    // no ticket, no password: the prompt activity logs in and answers the response
    private fun prompted(type: String): Bundle {
        // Without a ticket or password the authenticator answers with an intent for the prompt
        // activity; the test starts that activity itself.
        val intent = token(type).getParcelable<Intent>(AccountManager.KEY_INTENT)!!
        assertEquals(NativeDriverPromptActivity::class.java.name, intent.component!!.className)
        assertEquals(type, intent.getStringExtra("KEY_AUTH_TOKEN_TYPE"))
        val activity = Robolectric.buildActivity(NativeDriverPromptActivity::class.java, intent).setup().get()
        until { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.passwordEditText)!!.setText("alice-pass")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The prompt activity answers through the same response, so the queue gets a second bundle
        // after the intent.
        until { results.isNotEmpty() }
        val result = results.poll()
        until { activity.isFinishing }
        return result
    }

    @Test
    fun promptActivityAnswersWithToken() = assertToken(prompted(http))

    @Test
    fun promptActivityDeniesFailedNegotiation() {
        // Negotiation for the host-based HOST service on localhost is expected to end with
        // spnegoResult 3 and a toast.
        assertEquals(3, prompted("SPNEGO:HOSTBASED:HOST@localhost").getInt("spnegoResult"))
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rulesDenyOrFail() {
        kinit()
        rules("environment.deny()")
        // A denying rule gives error code 5. A rule that throws falls back to the prompt intent
        // instead of an error.
        assertEquals(5, token().getInt(AccountManager.KEY_ERROR_CODE))
        rules("throw new Error('rule')")
        assertTrue(token().containsKey(AccountManager.KEY_INTENT))
    }

    @Test
    @Config(shadows = [VisibleAccounts::class])
    fun accountVisibleToListedPackages() {
        val manager = AccountManager.get(app)
        // single() needs exactly one account of this type to exist already.
        val account = manager.getAccountsByType("ch.papers.alvenor").single()
        settings.writeString("discoverability_packagename_list", "org.browser,org.mail")
        // With the account in place, getOrCreateAccount is expected to return it and add no second
        // one.
        assertEquals(account, AccountHelper.getOrCreateAccount(app))
        assertEquals(1, manager.getAccountsByType("ch.papers.alvenor").size)
        // Each package from the comma-separated list is expected to get visibility 1.
        assertEquals(mapOf("org.browser" to 1, "org.mail" to 1), Shadow.extract<VisibleAccounts>(manager).visible)
    }
}

// Android's account service keeps each package's view of an account (Robolectric keeps none)
@Implements(AccountManager::class)
class VisibleAccounts : ShadowAccountManager() {
    /**
     * Holds the last visibility set for each package name.
     */
    val visible = HashMap<String, Int>()

    @Implementation
    protected fun setAccountVisibility(account: Account, packageName: String, visibility: Int) = true.also { visible[packageName] = visibility }
}
