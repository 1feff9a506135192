// Stand-in for the app's native Kerberos library: hands on to MIT's client tools (kinit, klist, kdestroy,
// kpasswd) and, for negotiate, to the JDK's GSS-API, both on the app's krb5.conf and ticket cache.
package ch.papers.alvenor.utils

import app.auth.prompt.PromptResponder
import app.ticket.TicketResponse
import com.sun.security.jgss.ExtendedGSSContext
import com.sun.security.jgss.InquireType
import java.io.File
import java.security.Key
import java.security.PrivilegedActionException
import java.security.PrivilegedExceptionAction
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.security.auth.Subject
import javax.security.auth.login.AppConfigurationEntry
import javax.security.auth.login.Configuration
import javax.security.auth.login.LoginContext
import javax.security.auth.login.LoginException
import org.ietf.jgss.GSSContext
import org.ietf.jgss.GSSException
import org.ietf.jgss.GSSManager
import org.ietf.jgss.GSSName
import org.ietf.jgss.Oid

object NativeDriver {

    private val files get() = KerberosConfig.context.filesDir
    private val expiry = HashMap<String, Int>()
    private val ticketLine = Regex("^\\d\\d/\\d\\d/\\d\\d \\S+  (\\S+ \\S+)  (\\S+)$", RegexOption.MULTILINE)
    private val klistDate = DateTimeFormatter.ofPattern("MM/dd/yy HH:mm:ss")
    private val warningDate = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.US)

    fun isLoaded(): Boolean = true

    /** Runs kinit: 0, or the Kerberos error code. Keeps the expiry warnings of the KDC's reply. */
    fun login(user: String, responder: PromptResponder): Int {
        val (result, output) = run(responder, "kinit", user)
        expiry.clear()
        Regex("Your (password|account) will expire .* on (.+)").findAll(output).forEach {
            expiry[it.groupValues[1]] = LocalDateTime.parse(it.groupValues[2].trim().replace(Regex("\\s+"), " "), warningDate)
                .toEpochSecond(ZoneOffset.UTC).toInt()
        }
        return result
    }

    fun changePassword(user: String, responder: PromptResponder): Int = run(responder, "kpasswd", user).first

    fun accountExpirationTimestamp(): Int = expiry["account"] ?: 0

    fun passwordExpirationTimestamp(): Int = expiry["password"] ?: 0

    fun ticketCount(): Int = ticketLine.findAll(run(null, "klist").second).count()

    fun credentialCount(): Int = ticketCount()

    /** The end of the TGT in epoch seconds, 0 without one. */
    fun getTicketExpiration(): Int = ticketLine.findAll(run(null, "klist").second)
        .firstOrNull { it.groupValues[2].startsWith("krbtgt/") }
        ?.let { LocalDateTime.parse(it.groupValues[1], klistDate).toEpochSecond(ZoneOffset.UTC).toInt() } ?: 0

    fun sync() {
        run(null, "kdestroy")
    }

    /** One initiator step for a type such as SPNEGO:HOSTBASED:HTTP@localhost, as the cache's principal. */
    fun negotiate(type: String, incomingToken: ByteArray, context: String): TicketResponse {
        val (mechanism, nameType, service) = type.split(":", limit = 3).takeIf { it.size == 3 }
            ?: throw GSSException(GSSException.BAD_NAME)
        if (mechanism != "SPNEGO") throw GSSException(GSSException.BAD_MECH)
        if (nameType != "HOSTBASED") throw GSSException(GSSException.BAD_NAMETYPE)
        val principal = Regex("^Default principal: (\\S+)$", RegexOption.MULTILINE).find(run(null, "klist").second)
            ?.groupValues?.get(1) ?: throw GSSException(GSSException.NO_CRED)
        System.setProperty("java.security.krb5.conf", File(files, "krb5.conf").path)
        val options = mapOf("useTicketCache" to "true", "ticketCache" to File(files, "krb5cc").path,
            "doNotPrompt" to "true", "principal" to principal, "refreshKrb5Config" to "true")
        val subject = Subject()
        try {
            LoginContext("", subject, null, object : Configuration() {
                override fun getAppConfigurationEntry(name: String) = arrayOf(AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options))
            }).login()
        } catch (e: LoginException) {
            throw GSSException(GSSException.NO_CRED, 0, e.message)
        }
        try {
            return Subject.doAs(subject, PrivilegedExceptionAction {
                val manager = GSSManager.getInstance()
                val gssContext = manager.createContext(manager.createName(service, GSSName.NT_HOSTBASED_SERVICE),
                    Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME)
                // one step, no reply expected: the Kerberos context is then established and yields its session key
                gssContext.requestMutualAuth(false)
                val token = gssContext.initSecContext(incomingToken, 0, incomingToken.size) ?: ByteArray(0)
                val key = runCatching {
                    ((gssContext as ExtendedGSSContext).inquireSecContext(InquireType.KRB5_GET_SESSION_KEY_EX) as Key).encoded
                }.getOrDefault(ByteArray(0))
                TicketResponse(token, key, gssContext.isEstablished)
            })
        } catch (e: PrivilegedActionException) {
            throw e.exception
        }
    }

    /** Runs a tool on the app's krb5.conf, cache and trace; each prompt goes to the responder. */
    private fun run(responder: PromptResponder?, vararg command: String): Pair<Int, String> {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).apply {
            environment().putAll(mapOf("LC_ALL" to "C", "TZ" to "UTC", "KRB5_CONFIG" to "$files/krb5.conf",
                "KRB5CCNAME" to "FILE:$files/krb5cc", "KRB5_TRACE" to "$files/krb5.log"))
        }.start()
        val output = StringBuilder()
        var answered = 0
        val reader = process.inputStream.reader()
        val buffer = CharArray(4096)
        while (true) {
            val n = reader.read(buffer)
            if (n < 0) break
            output.append(buffer, 0, n)
            val text = output.substring(answered)
            // a prompt is a line without newline ending in ": " once the tool waits for input
            if (responder != null && text.endsWith(": ") && !reader.ready()) {
                val answers = responder.promptUser(text.substringBeforeLast('\n', "").trim(),
                    arrayOf(text.substringAfterLast('\n')), true)
                // an empty answer is a cancelled prompt, which the library reports as KRB5_LIBOS_PWDINTR
                if (answers.any { it.isEmpty() }) {
                    process.destroy()
                    return Pair(-1765328174, output.toString())
                }
                process.outputStream.write(answers.joinToString("") { "$it\n" }.toByteArray())
                process.outputStream.flush()
                answered = output.length
            }
        }
        val exit = process.waitFor()
        val code = if (exit == 0) 0 else runCatching { File(files, "krb5.log").readLines() }.getOrDefault(emptyList())
            .filter { it.startsWith("[${process.pid()}] ") }
            .mapNotNull { Regex("Received error from KDC: (-\\d+)/").find(it)?.groupValues?.get(1)?.toInt() }
            .lastOrNull { it != -1765328359 } ?: exit
        return Pair(code, output.toString())
    }
}
