/*
 * Shows a tabbed screen: a ViewPager filled by a FragmentTabAdapter with three child pages (the
 * challenge, results and FAQ tabs), linked to a TabLayout. The constructor picks the starting
 * page, and onCreateView applies it once the adapter is set.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.prirovo.healthcare.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.chart.AnalyticsLogger;
import app.data.FragmentTabAdapter;

public class ChallengesFragment extends Fragment {
    private int initialTab;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Any value outside 0 to 3 falls back to the first tab, so new ChallengesFragment(5) opens
     * page 0.
     */
    public ChallengesFragment(int initialTab) {
        if (initialTab < 0 || initialTab > 3){
            this.initialTab = 0;
        } else {
            this.initialTab = initialTab;
        }
    }

    /**
     * The framework recreates fragments through this constructor, so a recreated screen opens on
     * the first tab.
     */
    public ChallengesFragment() {
        this(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsLogger.logEvent("viewed_challenge_screen");

        View rootView = inflater.inflate(R.layout.fragment_food_challenges, container, false);

        FragmentActivity activity = getActivity();
        Context context = getContext();
        // Without a context or an activity, the failure is recorded to Crashlytics and the
        // inflated layout is returned with no adapter or tabs.
        if(context == null){
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get the context associated with ChallengesFragment"));
            return rootView;
        }
        if(activity == null){
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get Activity from the ChallengesFragment."));
            return rootView;
        }

        tabLayout = rootView.findViewById(R.id.tlTabs);
        viewPager = rootView.findViewById(R.id.vpPager);

        // The child fragment manager is used because the pages are nested in this fragment; the
        // add order sets page indices 0, 1 and 2.
        FragmentTabAdapter adapter = new FragmentTabAdapter(getChildFragmentManager());
        adapter.addFragment(new ChallengeFragment2(), context.getString(R.string.challenge_tab_challenge));
        adapter.addFragment(new ResultsFragment(), context.getString(R.string.challenge_tab_results));
        adapter.addFragment(new ChallengeFragment(), context.getString(R.string.challenge_tab_faq));
        viewPager.setAdapter(adapter);

        // The adapter must be set before a page is selected; setScrollPosition then moves the tab
        // indicator to the same index.
        viewPager.setCurrentItem(initialTab);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setScrollPosition(initialTab, 0f, true);

        tabLayout.setTabTextColors(getResources().getColor(R.color.hz_rule_color), getResources().getColor(R.color.healthcare_primary));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.healthcare_primary));

        return rootView;
    }
}
