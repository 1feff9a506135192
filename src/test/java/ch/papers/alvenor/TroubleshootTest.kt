/*
 * Robolectric tests for the log, network and certificate troubleshooting screens of MainActivity.
 * One activity is built per test instance when the class is constructed, and small helpers read
 * the toolbar menu, view text, checkbox state and visibility by id. Each scenario opens a screen
 * through the drawer and then polls with until, because results arrive after background loads.
 * ping and certScreen write settings before they reopen their screen, so every reopen picks up the
 * new values. LogLoader and CertificateChainLoader are also run against fragments that were never
 * shown, to check that a late result is dropped.
 */
package ch.papers.alvenor

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.auth.prompt.AuthUtils
import app.auth.prompt.CertificateChains
import app.auth.prompt.FixedPromptResponder
import app.auth.ui.CertificateChainLoader
import app.auth.ui.CertificateTroubleshootFragment
import app.auth.ui.LogFragment
import app.auth.ui.LogLoader
import app.config.LicensedSettings
import com.alvenor.authenticator.R
import host.Kdc
import host.LoopbackDns
import host.ShadowKeyChain
import host.open
import host.until
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Date
import javax.security.auth.x500.X500Principal
import kotlinx.coroutines.runBlocking
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.minidns.record.SRV
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowKeyChain::class])
class TroubleshootTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built in the field initialiser, so every test starts with the activity resumed on its first
     * screen.
     */
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Runs a toolbar action by menu id, as a tap would.
     */
    private fun click(id: Int) = a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    private fun item(id: Int) = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun ticked(id: Int) = a.findViewById<CheckBox>(id).isChecked
    private fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun logScreen() {
        val log = File(app.filesDir, "krb5.log")
        // The log gets 1200 old lines before the login adds its own. The screen keeps the last
        // 1000 lines, so at least the first 200 old lines fall out, including "old 200".
        log.writeText((1..1200).joinToString("") { "old $it\n" })
        Kdc.configure("alice")
        // loginWithRetry returns 0 here, and the login appends lines naming the realm's krbtgt
        // principal to the same log.
        assertEquals(0, AuthUtils.loginWithRetry(app, FixedPromptResponder("alice-pass"), "alice"))
        a.open(R.id.action_logging)
        until { shown(R.id.txtLog) }
        // The text ends with a newline, so lines() yields a trailing empty string, which dropLast
        // removes.
        val lines = text(R.id.txtLog).lines().dropLast(1)
        assertEquals(1000, lines.size)
        assertFalse("old 200" in lines)
        assertTrue(lines.any { "krbtgt/EXAMPLE.TEST@EXAMPLE.TEST" in it })
        LogLoader(LogFragment(), log).run() // a load that ends after its screen has gone shows nothing
        // The mail action stays hidden until email_intent names a package.
        assertFalse(item(R.id.action_mail).isVisible)
        click(R.id.action_copy)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(text(R.id.txtLog), clip.getItemAt(0).text.toString())
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())

        // Reopening the screen picks up email_intent. Mail then starts a chooser wrapping an
        // intent addressed to that package.
        MainApplication.configuration.writeString("email_intent", "org.example.mail")
        a.open(R.id.action_logging)
        until { shown(R.id.txtLog) && item(R.id.action_mail).isVisible }
        click(R.id.action_mail)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("org.example.mail", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.`package`)

        // A logcat file is written so that clear is seen to delete it as well as krb5.log.
        File(app.filesDir, "logcat.log").writeText("held\n")
        click(R.id.action_clear)
        until { shown(R.id.txtEmptyLog) }
        assertFalse(log.exists() || File(app.filesDir, "logcat.log").exists())
        // With the log gone, mail and clear are both hidden.
        assertFalse(item(R.id.action_mail).isVisible || item(R.id.action_clear).isVisible)

        // The logcat action shows logcat.log unchanged and retitles the screen.
        File(app.filesDir, "logcat.log").writeText("held\n")
        click(R.id.action_logcat)
        until { shown(R.id.txtLog) }
        assertEquals("Logcat", a.title)
        assertEquals("held\n", text(R.id.txtLog))
    }

    /**
     * Stores the KDC list, reopens the network screen and presses ping. It then waits until the
     * progress bar is gone and both the DNS description and the SRV text are filled.
     */
    private fun ping(kdc: String) {
        MainApplication.configuration.writeString("kdc", kdc)
        a.open(R.id.action_network_troubleshoot)
        a.findViewById<View>(R.id.btnPing).performClick()
        // Comparing with "" by > is true for any non-empty string.
        until { !shown(R.id.progressBar) && text(R.id.checkbox_ping_dns_description) > "" && text(R.id.srvEntriesTextView) > "" }
    }

    @Test
    fun networkScreen() {
        // Two loopback entries: port 18888, where Kdc serves, and port 1. With this list all three
        // checks tick.
        ping("127.0.0.1:18888, 127.0.0.1:1")
        assertTrue(ticked(R.id.checkbox_ping_connect) && ticked(R.id.checkbox_ping_kdc) && ticked(R.id.checkbox_ping_dns))
        // InetAddress.toString prints host name, slash, address, and a literal has no host name,
        // hence the leading slash.
        assertEquals("/127.0.0.1", text(R.id.checkbox_ping_dns_description))
        assertEquals("nothing to do here. SRV lookup is not enabled in config.", text(R.id.srvEntriesTextView))
        // Without a port, or with an empty one, the connect check fails; for the bare address the
        // KDC check fails too.
        ping("127.0.0.1")
        assertFalse(ticked(R.id.checkbox_ping_connect) || ticked(R.id.checkbox_ping_kdc))
        ping("127.0.0.1:")
        assertFalse(ticked(R.id.checkbox_ping_connect))
        // A lone bracket cannot be resolved, and the DNS description carries the resolver's
        // message.
        ping("[")
        assertFalse(ticked(R.id.checkbox_ping_dns))
        assertEquals("[: invalid IPv6 address literal", text(R.id.checkbox_ping_dns_description))
    }

    @Test
    fun srvCheckAsksLoopbackDns() {
        // LoopbackDns answers only the two _kerberos names, each with one SRV record at localhost.
        // The realm is upper case and the map keys are lower case, yet both records are found, so
        // the names reach this lambda in lower case.
        val dns = LoopbackDns(app) { name ->
            listOfNotNull(mapOf("_kerberos._udp.example.test" to 18888, "_kerberos._tcp.example.test" to 88)[name]?.let { SRV(0, 0, it, "localhost") })
        }
        // A fresh LicensedSettings replaces the configuration so that SRV lookup can be switched
        // on.
        MainApplication.configuration = LicensedSettings(app)
        MainApplication.configuration.writeBoolean("is_srv_lookup_enabled", true)
        MainApplication.configuration.writeString("default_realm", "EXAMPLE.TEST")
        ping("127.0.0.1:18888")
        dns.close()
        assertTrue(ticked(R.id.srvEntriesCheckBox))
        // Each name is printed as target:port, and names without records end with an empty value.
        assertEquals("checking realm 'EXAMPLE.TEST':\n_kerberos._udp.EXAMPLE.TEST: localhost:18888\n_kerberos._tcp.EXAMPLE.TEST: localhost:88\n" +
            "_kerberos-master._udp.EXAMPLE.TEST: \n_kerberos-adm._tcp.EXAMPLE.TEST: \n_kpasswd._udp.EXAMPLE.TEST: \n", text(R.id.srvEntriesTextView))
    }

    /**
     * Builds a one-day certificate with serial 1 and issuer always CN=Test CA, signed with the
     * given key. Passing the CA's own key pair makes it a self-signed root.
     */
    private fun cert(subject: String, key: PublicKey, signer: PrivateKey) = X509V3CertificateGenerator().run {
        setSerialNumber(BigInteger.ONE); setIssuerDN(X500Principal("CN=Test CA")); setSubjectDN(X500Principal(subject))
        setNotBefore(Date()); setNotAfter(Date(System.currentTimeMillis() + 86400000)); setPublicKey(key); setSignatureAlgorithm("SHA256withRSA")
        generate(signer)
    }

    private fun certScreen(ca: String, alias: String) {
        MainApplication.configuration.writeString("ca", ca)
        MainApplication.configuration.writeString("pkinit_certificate_alias", alias)
        a.open(R.id.action_certificate_troubleshoot)
        until { text(R.id.certificateChainVerificationCheckboxDescription) > "" }
    }

    @Test
    fun certificateScreen() {
        val gen = KeyPairGenerator.getInstance("RSA")
        val caKey = gen.generateKeyPair()
        val clientKey = gen.generateKeyPair()
        // ShadowKeyChain serves the client alias, its key and a chain holding only the leaf signed
        // by the CA key.
        ShadowKeyChain.alias = "client"
        ShadowKeyChain.key = clientKey.private
        ShadowKeyChain.chain = arrayOf(cert("CN=alice", clientKey.public, caKey.private))
        // The CA is given as PEM in the settings, so the chain check finds the leaf's issuer and
        // reports it as root.
        certScreen(CertificateChains.encodeCertificatePem(cert("CN=Test CA", caKey.public, caKey.private)), "client")
        assertTrue(ticked(R.id.certificateFormatCheckbox) && ticked(R.id.certificateChainVerificationCheckbox))
        assertEquals("Format is valid, imported 1 additional certificates from managed configuration\n", text(R.id.certificateFormatCheckboxDescription))
        assertEquals("'CN=alice' was issued by found CA 'CN=Test CA'\r\n'CN=Test CA' is root CA", text(R.id.certificateChainVerificationCheckboxDescription))

        // A truncated PEM fails the format check with the parser's message. The chain check still
        // names the leaf but marks its CA as missing, and exporting the chain throws the same
        // message.
        certScreen("-----BEGIN CERTIFICATE-----\nAAAA", "client")
        assertFalse(ticked(R.id.certificateFormatCheckbox) || ticked(R.id.certificateChainVerificationCheckbox))
        assertEquals("CA format in managed configuration is invalid, failed parsing with this exception: payload is not a valid certificate chain\n",
            text(R.id.certificateFormatCheckboxDescription))
        assertEquals("'CN=alice' was issued by MISSING CA 'CN=Test CA'", text(R.id.certificateChainVerificationCheckboxDescription))
        assertEquals("payload is not a valid certificate chain",
            runCatching { runBlocking { CertificateChains.exportCertificateChain(a, "client") } }.exceptionOrNull()?.message)

        CertificateChainLoader(CertificateTroubleshootFragment(), "", "client").run() // its screen has gone
        // The alias differs from the one ShadowKeyChain holds, so the screen reports no
        // certificate selected.
        certScreen("", "other")
        assertFalse(ticked(R.id.certificateChainVerificationCheckbox))
        assertEquals("No certificate selected\n", text(R.id.certificateChainVerificationCheckboxDescription))
    }
}
