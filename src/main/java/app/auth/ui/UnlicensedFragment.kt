package app.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.alvenor.authenticator.R

/**
 * Shown when a licence key is set but does not decode. A fixed layout with no data bound; like
 * InvalidLicenseFragment it does not set the activity title.
 */
class UnlicensedFragment() : Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_unlicensed, container, false)
    }
}
