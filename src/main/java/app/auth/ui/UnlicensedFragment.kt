package app.auth.ui

import androidx.fragment.app.Fragment
import com.alvenor.authenticator.R

/**
 * Shown when a licence key is set but does not decode. A fixed layout with no data bound; like
 * InvalidLicenseFragment it does not set the activity title.
 */
class UnlicensedFragment : Fragment(R.layout.fragment_unlicensed)
