/*
 * Hosts two tabs, plan progress and tutorials, in a ViewPager driven by a FragmentTabAdapter and
 * linked to a TabLayout, opening on a chosen start tab. Each later page selection logs an
 * analytics event. If the context or MainActivity is missing, a non-fatal exception goes to
 * Crashlytics and the bare inflated layout is returned without tabs.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.chart.AnalyticsLogger;
import app.data.FragmentTabAdapter;

import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ReminderTabFragment2 extends Fragment {


    private TabLayout tabLayout;
    private ViewPager viewPager;
    private int startTab;

    /**
     * The framework recreates fragments through this no-argument constructor, so after recreation
     * the start tab is 0.
     */
    public ReminderTabFragment2() { this(0); }

    public ReminderTabFragment2(int tab) {
        // Values outside 0 to 2 fall back to 0; for example, 5 or -1 opens the first tab.
        if (tab >= 0 && tab <= 2)
            startTab = tab;
        else
            startTab = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminder_tab, container, false);
        MainActivity activity = (MainActivity) getActivity();
        Context context = getContext();

        if(context == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get the context associated with DiscoveryFragment"));
            return view;
        }
        if(activity == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get MainActivity from the DiscoveryFragment."));
            return view;
        }

        tabLayout = (TabLayout) view.findViewById(R.id.tlTabs);
        viewPager = (ViewPager) view.findViewById(R.id.vpPager);
        // The child fragment manager ties the tab fragments' lifecycle to this fragment rather
        // than to the activity.
        FragmentTabAdapter adapter = new FragmentTabAdapter(getChildFragmentManager());

        adapter.addFragment(new PlanProgressFragment(), context.getString(R.string.sixWDP_tab_your_plan));
        adapter.addFragment(new TutorialsFragment(), context.getString(R.string.sixWDP_tab_tutorials));


        viewPager.setAdapter(adapter);
        // Keeps pages within two positions of the current one alive, which covers both tabs, so
        // switching does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(startTab);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabTextColors(getResources().getColor(R.color.hz_rule_color),
                getResources().getColor(R.color.healthcare_primary));

        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.healthcare_primary));
        // Moves the tab indicator to the start tab at once, matching the page set above.
        tabLayout.setScrollPosition(startTab, 0f, true); // set correct tab


        // Registered after setCurrentItem, so landing on the start tab is not logged; only later
        // selections are.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 log an event; any other position logs nothing.
                switch (position) {
                    case 0:
                        AnalyticsLogger.logEvent("viewed_swdp_plan_progress_screen");
                        break;
                    case 1:
                        AnalyticsLogger.logEvent("viewed_swdp_tutorial_table_screen");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        return view;
    }
}
