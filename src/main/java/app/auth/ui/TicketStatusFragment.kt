/*
 * Shows the ticket status screen and turns taps into prompt activities and background refreshes.
 * Every refresh path goes through refreshState: resume, a USER_UPDATE local broadcast, a prompt
 * result, a button or a menu action. refreshState enqueues a RefreshTicketAction on
 * KerberosConfig.dispatcher, and that action starts a StatusUpdateTask thread. Login and password
 * change both launch NativeDriverPromptActivity with different actions and spin the login menu
 * icon meanwhile. Menu visibility is worked out only when the options menu is built, from
 * isLoggedIn and the battery-optimization check.
 */
package app.auth.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.auth.prompt.LocationPermissions
import app.config.CipherUtils
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import ch.papers.alvenor.utils.NativeDriverPromptActivity
import com.alvenor.authenticator.R
import java.util.Date
import java.util.Locale

class TicketStatusFragment : Fragment() {
    /**
     * Holds the login item from the last onCreateOptionsMenu and stays null until the menu is
     * built. Its action view carries the spinning refresh animation.
     */
    internal var loginMenuItem: MenuItem? = null
    private var logoutMenuItem: MenuItem? = null
    private var permissionMenuItem: MenuItem? = null
    private var batteryMenuItem: MenuItem? = null
    /**
     * Read only when the menu is built: true shows logout and hides login, false does the reverse.
     */
    internal var isLoggedIn = false

    /**
     * Null until onViewCreated loads it. It is set to repeat forever, so the icon keeps spinning
     * once started.
     */
    private var rotation: Animation? = null

    override fun onResume() {
        super.onResume()
        activity?.setTitle(R.string.app_name)

        // Registered here and removed in onPause, so broadcasts only trigger refreshes while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(userReceiver, IntentFilter("USER_UPDATE"))
        // Refreshes on every resume, which covers changes made while the screen was hidden.
        refreshState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_ticket_detail, container, false)
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(userReceiver)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        // The integer given to ButtonClickListener selects the action: 0 changes the password, 1
        // clears the saved password and 2 logs in.
        requireView().findViewById<Button>(R.id.changePasswordButton).setOnClickListener(ButtonClickListener(this, 0))
        requireView().findViewById<Button>(R.id.clearPasswordButton).setOnClickListener(ButtonClickListener(this, 1))

        requireView().findViewById<Button>(R.id.btnConnect).setOnClickListener(ButtonClickListener(this, 2))

        rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_refresh)
        rotation?.setRepeatCount(Animation.INFINITE)

        // Requests the exemption as soon as the view exists when the configuration asks for it.
        // The battery menu item repeats the same request later.
        val handleBatteryOptimizations = needsBatteryOptimizationExemption()
        if (handleBatteryOptimizations) {
            requestDisableBatteryOptimizations()
        }
    }

    private fun clearSavedPassword() {
        val plainText = ""
        // Overwrites the remembered password cache with an encrypted empty payload, then refreshes
        // so the screen reflects the change.
        val cipher = CipherUtils.encryptPayload(plainText, CipherUtils.createEncryptCipher())
        MainApplication.configuration.writeString("REMEMBERED_PASSWORD_CACHE", cipher)
        refreshState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_battery -> {
                requestDisableBatteryOptimizations()
            }
            R.id.action_login -> {
                login()
            }
            R.id.action_logout -> {
                // NativeSyncAction is enqueued before the refresh action below, on the same
                // dispatcher.
                KerberosConfig.dispatcher.enqueue(NativeSyncAction)

                val hasEnabledUsernamePrompt = MainApplication.configuration
                    .readBoolean("is_always_prompt_username", false)

                // Blanks the stored username on logout only when always-prompt is enabled.
                if (hasEnabledUsernamePrompt) {
                    MainApplication.configuration.writeString("logged_in_username", "")
                }

                refreshState()
            }
            R.id.action_permission -> {
                LocationPermissions.showMissingPermissionsDialog(requireActivity())
            }
            else -> return false
        }
        // Unhandled ids return false above, which leaves them to the host activity or other
        // fragments.
        return true
    }

    private fun login() {
        loginMenuItem?.actionView?.startAnimation(rotation)

        val requestIntent = Intent(activity, NativeDriverPromptActivity::class.java)
            .apply {
                action = "REQUEST_ACTION_KINIT"
            }
        // Request code 3838 marks login and 3839 marks password change. onActivityResult ignores
        // both codes and the result, and refreshes in every case.
        startActivityForResult(requestIntent, 3838)
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        inflater.inflate(R.menu.status, menu)
        loginMenuItem = menu.findItem(R.id.action_login)
        logoutMenuItem = menu.findItem(R.id.action_logout)
        permissionMenuItem = menu.findItem(R.id.action_permission)
        batteryMenuItem = menu.findItem(R.id.action_battery)

        loginMenuItem?.actionView?.setOnClickListener {
            login()
        }

        // Visibility is set only here, so a change in isLoggedIn shows up only after the menu is
        // rebuilt.
        logoutMenuItem?.isVisible = this.isLoggedIn
        loginMenuItem?.isVisible = !this.isLoggedIn
        batteryMenuItem?.isVisible = needsBatteryOptimizationExemption()

        permissionMenuItem?.isVisible = LocationPermissions.hasLocationPermissions(requireContext())
    }

    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  data: Intent?) {
        refreshState()
    }

    private fun refreshState() {
        KerberosConfig.dispatcher.enqueue(RefreshTicketAction(this))
    }

    @SuppressLint("BatteryLife")
    private fun requestDisableBatteryOptimizations() {
        if (needsBatteryOptimizationExemption()) {
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:" + requireContext().packageName)
            startActivity(intent)
        }
    }

    /**
     * Returns true only when the configuration flag asks for exemption and the power manager
     * reports the package as not yet exempt. For example, flag true and already exempt gives
     * false, and flag false gives false without querying the system.
     */
    private fun needsBatteryOptimizationExemption(): Boolean {
        val powerManager = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager?
        val shouldIgnoreBatteryOptimizations = MainApplication.configuration
            .readBoolean("is_ignoring_battery_optimizations", false)
        if (shouldIgnoreBatteryOptimizations) {
            val isIgnoringBatteryOptimizations =
                powerManager!!.isIgnoringBatteryOptimizations(requireContext().packageName)

            return !isIgnoringBatteryOptimizations
        }

        return false
    }

    /**
     * Each invoke starts a new thread for StatusUpdateTask, so the dispatcher does not wait for
     * the status work, and repeated refreshes may run side by side.
     */
    class RefreshTicketAction(var fragment: TicketStatusFragment) : () -> Unit {

        override fun invoke() {
            Thread(StatusUpdateTask(this)).start()
        }
    }

    private class ButtonClickListener(private val fragment: TicketStatusFragment, private val clickType: Int) :
        View.OnClickListener {
        override fun onClick(view: View) {
            when (clickType) {
                0 -> {
                    TicketStatusFragment.changePassword(this.fragment)
                }
                1 -> {
                    TicketStatusFragment.onClearPasswordClicked(this.fragment)
                }
                2 -> {
                    TicketStatusFragment.onLoginClicked(this.fragment)
                }
                else -> throw NullPointerException()
            }
        }
    }

    companion object {
        fun onRefreshRequested(fragment: TicketStatusFragment) {
            fragment.refreshState()
        }

        /**
         * Clears the saved password before opening the password-change prompt, and spins the login
         * icon while the prompt is open.
         */
        fun changePassword(fragment: TicketStatusFragment) {
            fragment.clearSavedPassword()
            fragment.rotation?.repeatCount = Animation.INFINITE
            fragment.loginMenuItem?.actionView?.startAnimation(fragment.rotation)

            val requestIntent = Intent(fragment.activity, NativeDriverPromptActivity::class.java)
                .apply {
                    action = "REQUEST_ACTION_KPASSWD"
                }
            fragment.startActivityForResult(requestIntent, 3839)
        }

        fun onClearPasswordClicked(fragment: TicketStatusFragment) {
            fragment.clearSavedPassword()
        }

        fun onLoginClicked(fragment: TicketStatusFragment) {
            fragment.login()
        }

        fun inflateTimestampTemplateString(
            fragment: TicketStatusFragment,
            templateId: Int,
            timestamp: Int,
        ): String {
            // timestamp is in seconds, and multiplying by 1000L keeps the math in Long. For
            // example, 3,000,000 s is 3,000,000,000 ms, above Int's 2,147,483,647. Minute
            // resolution and lowercasing let the phrase sit inside the template sentence.
            val relativeTime =
                DateUtils.getRelativeTimeSpanString(timestamp * 1000L, Date().time, DateUtils.MINUTE_IN_MILLIS)
                    .toString()
                    .lowercase(Locale.getDefault())

            // The template resource takes one format argument, which receives the relative time.
            return fragment.resources.getString(templateId, relativeTime)
        }
    }

    /**
     * Every USER_UPDATE broadcast, whatever its extras, only triggers a refresh.
     */
    private val userReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            onRefreshRequested(this@TicketStatusFragment)
        }
    }
}
