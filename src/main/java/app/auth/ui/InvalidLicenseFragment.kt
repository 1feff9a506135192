/*
 * A screen that only inflates the fragment_invalid_license layout. It sets no title and wires no
 * views, so all its content comes from that layout.
 */
package app.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.alvenor.authenticator.R

class InvalidLicenseFragment() : Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_invalid_license, container, false)
    }
}
