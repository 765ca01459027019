/*
 * Shows a two-tab pager with food search and recipe search, opening on the tab index given to the
 * constructor, 0 by default. onCreateView hides the host's action bar, adds both child fragments
 * to the adapter and links the tabs to the pager. onDestroy clears the adapter's fragments and
 * unhooks the pager and tabs.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.data.FragmentTabAdapter;

import com.prirovo.healthcare.FoodSearchFragment;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.RecipeSearchFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * This fragment manages the view pager which presents the different Food sub-menu views:
 * - FOODS
 * - RECIPES
 */
public class FoodTabsFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Index of the first tab shown: 0 is food search and 1 is recipes, in the order the fragments
     * are added. It is a plain field, so a copy built with the no-argument constructor starts on
     * tab 0.
     */
    private int currentTab = 0;

    public FoodTabsFragment() {
//        Required empty public constructor
    }

    public FoodTabsFragment(int currentTab) {
        this.currentTab = currentTab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.fragment_food_screen, container, false );

        // Get access to MainActivity
        MainActivity mainActivity = (MainActivity) getActivity();
        Context context = getContext();


        // Update the action bar of the hosting activity
        AppCompatActivity parentActivity = (AppCompatActivity) requireActivity();
        // The action bar is hidden before the null checks, so it stays hidden even when the view
        // returns early.
        parentActivity.getSupportActionBar().hide();

        // When the context or activity is missing, the failure is sent to Crashlytics and the
        // inflated layout is returned without tabs.
        if (context == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get the context associated with FoodsFragment"));
            return view;
        }

        if(mainActivity == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get MainActivity from the FoodsFragment."));
            return view;
        }

        // Find the tabs on the current screen
        tabLayout = (TabLayout) view.findViewById(R.id.food_tab);
        viewPager = (ViewPager) view.findViewById(R.id.food_view_pager);

        // Add the appropriate adapter to the view pager to manage each of the tabs respectively
        FragmentTabAdapter adapter = new FragmentTabAdapter(getChildFragmentManager());
        adapter.addFragment(new FoodSearchFragment(), context.getString(R.string.food_search_tab_name));
        adapter.addFragment(new RecipeSearchFragment(), context.getString(R.string.recipe_tab_name));

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentTab);
        tabLayout.setupWithViewPager(viewPager);

        // The first color is for unselected tab text and the second for the selected tab.
        tabLayout.setTabTextColors(getResources().getColor(R.color.hz_rule_color), getResources().getColor(R.color.healthcare_primary));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.healthcare_primary));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // viewPager is set only past the early returns, so it is still null here when onCreateView
        // returned early; tabLayout is null in that case too.
        if (viewPager == null) {
            return;
        }
        if (viewPager.getAdapter() != null) {
            ((FragmentTabAdapter) viewPager.getAdapter()).clearFragments();
        }
        // The adapter and tab link are removed before the fields are cleared, so pager, tabs and
        // adapter no longer refer to each other.
        viewPager.setAdapter(null);
        tabLayout.setupWithViewPager(null);
        viewPager = null;
        tabLayout = null;
    }
}
