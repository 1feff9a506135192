/*
 * Shows a swipeable set of troubleshooting pages. onViewCreated binds the pager from the inflated
 * layout to a new adapter on the child fragment manager. The page instances live in that adapter,
 * so each new view gets fresh pages.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.alvenor.authenticator.R

class DorroDorTroubleshootTabsFragment : Fragment()
{
    internal class PagerAdapter
            (fm : FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(fm)
    {
        // Built once per adapter, so getItem hands out these same instances, and list order is tab
        // order.
        val pages = listOf<DorroDorTroubleshootFragment>(
                ContextFragment(),
                DorroDorTroubleshootEmulatorFragment(),
                ConfigFragment(),
                DorroDorTroubleshootStatusFragment()
        )

        override fun getCount() : Int
        {
            return pages.size
        }

        // Valid positions are 0 to 3; any other index throws IndexOutOfBoundsException.
        override fun getItem(position : Int) : Fragment
        {
            return pages[position]
        }
    }

    /**
     * Set in onViewCreated; reading either field before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pagerAdapter : PagerAdapter
    private lateinit var viewPager : ViewPager

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View?
    {
        return inflater.inflate(R.layout.fragment_smart_access_troubleshooting, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?)
    {
        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = PagerAdapter(childFragmentManager)
        viewPager = view.findViewById(R.id.pager)
        viewPager.adapter = pagerAdapter
    }
}
