package unnamed

import androidx.fragment.app.Fragment

abstract class DorroDorTroubleshootFragment : Fragment()
{
    // Called when the view is destroyed so subclasses can release cached views.
    open fun clearViews()
    {
    }

    /**
     * Runs clearViews after the base teardown, so subclasses override clearViews instead of
     * onDestroyView.
     */
    override fun onDestroyView()
    {
        super.onDestroyView()
        clearViews()
    }

    abstract fun getTitle() : String
}
