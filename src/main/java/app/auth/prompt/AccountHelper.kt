/*
 * Finds the first account of the app's account type or registers a new one named SampleAuth with
 * no password and no extras, then on Android 8 and later makes it visible to each package in the
 * configured discoverability_packagename_list. A failure in either step shows an error toast
 * instead of throwing, and the account object is returned even when registration failed.
 */
package app.auth.prompt

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import ch.papers.alvenor.MainApplication
import com.alvenor.authenticator.R

object AccountHelper {
    fun getOrCreateAccount(context: Context): Account {
        val accountManager = AccountManager.get(context)
        val availableAccounts = accountManager.getAccountsByType(context.getString(R.string.account_type))

        // When several accounts of this type exist, only the first one AccountManager returns is
        // used.
        val account = if (availableAccounts.isEmpty()) {
            val newAccount = Account("SampleAuth", context.getString(R.string.account_type))
            try {
                accountManager.addAccountExplicitly(newAccount, null, null)
            } catch (e: SecurityException) {
                Toast.makeText(context, context.getString(R.string.add_account_error), Toast.LENGTH_LONG).show()
            }
            newAccount
        } else {
            availableAccounts.first()
        }

        try {
            // Make the account visible to each package in the discoverability list (Android 8+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val appToWhitelist = MainApplication.configuration.readString("discoverability_packagename_list")
                if (!appToWhitelist.isNullOrBlank()) {
                    // The list is read again and split on commas, so "a.b,c.d" leads to two
                    // setAccountVisibility calls.
                    for (apk in MainApplication.configuration.readString("discoverability_packagename_list").split(",")) {
                        accountManager.setAccountVisibility(account, apk, AccountManager.VISIBILITY_VISIBLE)
                    }
                }
            }
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.add_account_error), Toast.LENGTH_LONG).show()
        }
        return account
    }
}
