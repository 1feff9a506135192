/*
 * Shows the about screen: version, version code and package name, a license intro built from the
 * current year, and license details read from MainApplication.license.license. onCreateView
 * inflates the layout, and onViewCreated then fills its views. The license type and date are
 * written only when a license code exists. Both of those views turn green only when the license is
 * valid.
 */
package app.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import ch.papers.alvenor.MainApplication
import com.alvenor.authenticator.R
import java.text.SimpleDateFormat
import java.util.Calendar

class AboutFragment() : Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The title is set in onResume, so it is applied again each time this screen comes back to
        // the foreground.
        activity?.setTitle(R.string.title_about)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_about, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val txtVersion = requireView().findViewById<TextView>(R.id.txtVersion)
        txtVersion.text = "3.4.154"

        val txtVersionCode = requireView().findViewById<TextView>(R.id.txtVersionCode)
        txtVersionCode.text = 154.toString()

        val txtPackage = requireView().findViewById<TextView>(R.id.txtPackage)
        txtPackage.text = context?.packageName

        val txtLicenseIntro = requireView().findViewById<TextView>(R.id.txtLicenseIntro)
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // The current calendar year from the device clock becomes the format argument of the
        // license_intro string.
        txtLicenseIntro.text = resources.getString(R.string.license_intro, year)

        if (MainApplication.license.license.hasLicenseCode()) {
            val sdf = SimpleDateFormat("dd.MM.yyyy")
            val expirationDate = sdf.format(MainApplication.license.license.issueDate)
            val txtLicense = requireView().findViewById<TextView>(R.id.txtLicense)
            // Underscores in the type name become spaces, so a name A_B shows as A B.
            txtLicense.text = MainApplication.license.license.licenseType.name.replace("_", " ")
            val txtValidity = requireView().findViewById<TextView>(R.id.txtValidity)
            txtValidity.text = expirationDate.toString()
        }

        // This check is separate from hasLicenseCode. If the block above was skipped, the layout's
        // own text in these views is the text that turns green.
        if (MainApplication.license.license.isValid()) {
            val txtLicense = requireView().findViewById<TextView>(R.id.txtLicense)
            txtLicense.setTextColor(resources.getColor(android.R.color.holo_green_dark))
            val txtValidity = requireView().findViewById<TextView>(R.id.txtValidity)
            txtValidity.setTextColor(resources.getColor(android.R.color.holo_green_dark))
        }
    }
}
