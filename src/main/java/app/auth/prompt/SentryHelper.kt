/*
 * Starts Sentry error reporting when force is true or the is_sentry_logging_enabled setting is on,
 * and otherwise does nothing. The URL comes from a string resource, with environment=production
 * added as a query parameter.
 */
package app.auth.prompt

import android.content.Context
import app.config.LicensedSettings
import com.alvenor.authenticator.R
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory

class SentryHelper {

    companion object {

        fun init(context: Context, configuration: LicensedSettings, force: Boolean) {
            if (force || configuration.readBoolean("is_sentry_logging_enabled", false)) {
                val sentryApiUrl = context.getString(R.string.sentry_api_url)
                Sentry.init("$sentryApiUrl?environment=production", AndroidSentryClientFactory(context))
            }
        }
    }
}
