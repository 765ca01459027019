/*
 * Runs the three-page welcome pager that opens the app and then hands off to either the main
 * screen or sign-in. onCreate writes the "onboarding 1st time" preference, wires the pager to
 * OnboardPagerAdapter and registers a page listener. The listener keeps currentPage in step with
 * the pager and restyles the dots and buttons on each page. The next button either advances one
 * page or, from the last page, calls launchNextScreen. That method picks the next activity from
 * whether the application holds saved credentials, then finishes this one.
 */
package com.prirovo.healthcare;

import androidx.core.content.ContextCompat;
import app.chart.AnalyticsLogger;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.firmware.UpgradeDialog;

public class OnboardActivity extends AppCompatActivity {
    /**
     * Pager index from 0 to 2, set both by onNextClicked and by onPageSelected; onNextClicked
     * reads it to choose between advancing and finishing.
     */
    int currentPage = 0;
    private ViewPager viewPager;

    private Button nextButton;
    private ImageButton arrowButton;
    ImageView indicator0;
    ImageView indicator1;
    /**
     * Order matters: updateIndicators maps page 1 to the first entry and page 2 to the second, so
     * page 0 has no dot of its own.
     */
    ImageView[] indicators;

    /**
     * With saved credentials the user goes to MainActivity, otherwise to AuthenticateActivity;
     * either way this activity is finished afterwards.
     */
    private void launchNextScreen() {
        if (isOnboardingDone()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, AuthenticateActivity.class);
            startActivity(intent);
        }
        // Removes onboarding from the back stack, so back from the next screen does not return
        // here.
        finish();
    }

    private void onNextClicked(View view) {
        // Index 2 is the last of the three pages, so a press there ends onboarding instead of
        // moving on.
        if (currentPage >= 2) {
            // pressed Finish
            AnalyticsLogger.logEvent("Pressed Onboarding Finished Button");
            AnalyticsLogger.logEvent("pressed_onboard_finished");
            launchNextScreen();
        } else {
            currentPage++;
            // The animated move fires onPageSelected, which assigns the same index to currentPage
            // again and refreshes the dots and buttons.
            viewPager.setCurrentItem(currentPage, true);
        }
    }

    /**
     * Page 0 hides both dots. Pages 1 and 2 show both and highlight one; for example, on page 2
     * only index 1 passes i+1 == position and gets the selected drawable.
     */
    private void updateIndicators(int position) {
        if (position == 0) {
            for (ImageView indicator : this.indicators) {
                indicator.setVisibility(ImageView.GONE);
            }
        } else {

            for (ImageView indicator : this.indicators) {
                indicator.setVisibility(ImageView.VISIBLE);
            }

            for (int i = 0; i < this.indicators.length; i++) {
                this.indicators[i].setBackgroundResource(
                        i+1 == position ? R.drawable.indicator_selected : R.drawable.indicator_unselected
                );
            }
        }
    }

    private boolean isOnboardingDone() {
        // Assumes the application object is a CustomApplication; any other type fails the cast.
        return ((CustomApplication) getApplicationContext()).hasSavedCredentials();
    }

    /**
     * Supplies three pages, each built from a 1-based section number.
     */
    public class OnboardPagerAdapter extends FragmentPagerAdapter {

        public OnboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment subtracts 1 again, so its arrays are indexed by the same 0-based
            // position.
            return OnboardPageFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.onboarding_section_title_1);
                case 1:
                    return getResources().getString(R.string.onboarding_section_title_2);
                case 2:
                    return getResources().getString(R.string.onboarding_section_title_3);
            }
            // Positions outside 0 to 2 have no title.
            return null;
        }
    }


    /**
     * Renders one onboarding page: the first page uses its own layout block, and the other two
     * share a second block filled from per-position arrays.
     */
    public static class OnboardPageFragment extends Fragment {
        String [] titles;
        String [] bodies;
        /**
         * Index order matches the titles and bodies arrays, so position 1 shows the device image
         * with the second title and body.
         */
        int [] imageResources = new int [] {
                R.drawable.onboarding_pane1_logo,
                R.drawable.device,
                R.drawable.foods,
        };
        ImageView sectionImage;

        public static OnboardPageFragment newInstance(int sectionNumber) {
            OnboardPageFragment fragment = new OnboardPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Built in onCreate rather than as field initialisers, because a fragment can read
            // resources only once attached to its host.
            titles = new String [] {
                getResources().getString(R.string.onboarding_section_title_1),
                getResources().getString(R.string.onboarding_section_title_2),
                getResources().getString(R.string.onboarding_section_title_3),
            };

            bodies = new String [] {
                getResources().getString(R.string.onboarding_section_body_1_new),
                getResources().getString(R.string.onboarding_section_body_2_new),
                getResources().getString(R.string.onboarding_section_body_3_new),
            };
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_onboard_new, container, false);

            LinearLayout transitionScreen1 = (LinearLayout)rootView.findViewById(R.id.welcome_screen_1);
            LinearLayout transitionScreen2And3 = (LinearLayout)rootView.findViewById(R.id.welcome_screens_2_and_3);

            // Maps section numbers 1 to 3 back to indexes 0 to 2; any other number would overrun
            // the three-element arrays below.
            int position = getArguments().getInt("section_number") - 1;

            Log.d("FM", "♠ Section " + position);
            // Exactly one of the two blocks is visible: welcome_screen_1 on page 0, and the shared
            // block on pages 1 and 2.
            transitionScreen1.setVisibility(position == 0 ? LinearLayout.VISIBLE : LinearLayout.GONE);
            transitionScreen2And3.setVisibility(position == 0 ? LinearLayout.GONE : LinearLayout.VISIBLE);

            TextView title = (TextView) rootView.findViewById(R.id.section_title);
            title.setText(titles[position]);

            TextView body = (TextView) rootView.findViewById(R.id.section_body);
            body.setText(bodies[position]);

            sectionImage = (ImageView) rootView.findViewById(R.id.section_img);
            sectionImage.setBackgroundResource(imageResources[position]);

            return rootView;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from Lollipop on, so older devices keep the default status
        // bar and layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black_trans80));
        }
        setContentView(R.layout.activity_onboard_new);

        //save the onboarding status
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Written on every creation, before any page is viewed, so reaching this screen at all
        // clears the flag.
        prefs.edit().putBoolean("onboarding 1st time", false).apply();

        OnboardPagerAdapter pagerAdapter = new OnboardPagerAdapter(getSupportFragmentManager());

        nextButton = (Button)findViewById(R.id.welcome_screen_button_text);
        arrowButton = (ImageButton)findViewById(R.id.welcome_screen_button_arrow);
        indicator0 = (ImageView) findViewById(R.id.welcome_indicator_0);
        indicator1 = (ImageView) findViewById(R.id.welcome_indicator_1);
        // Filled only after both lookups; updateIndicators must not run before this line.
        indicators = new ImageView [] { indicator0, indicator1 };

        viewPager = (ViewPager)findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        // The listener is attached only after this call, so no callback fires for the first page;
        // its dots are set by hand below, and its buttons keep their layout state.
        viewPager.setCurrentItem(currentPage);

        updateIndicators(currentPage);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each selection is logged under two event names, both with the 0-based page
                // index.
                AnalyticsLogger.logEvent("Viewed Onboard Activity " + position);
                AnalyticsLogger.logEvent("viewed_onboard_activity_" + position);
                currentPage = position;

                updateIndicators(position);

                switch (position) {
                    case 0:
                        Log.d("ONBOARDING", "PAGE 1");

                        break;
                    case 1:
                        Log.d("ONBOARDING", "PAGE 2");

                        break;
                    case 2:
                        Log.d("ONBOARDING", "PAGE 3");

                }
                // Page 0 shows the arrow and a "let's go" label. Page 1 hides the next button
                // entirely. Page 2 shows it with the finish label, which onNextClicked treats as
                // the exit.
                arrowButton.setVisibility( position == 0 ? View.VISIBLE : View.GONE );
                nextButton.setVisibility( position == 1 ? View.GONE : View.VISIBLE );

                nextButton.setText(position == 0 ? R.string.onboarding_lets_go_text : R.string.onboarding_finish_text);
            }
        });

        // Taps are handled by onNextClicked; no listener is set on the arrow button here.
        nextButton.setOnClickListener( view -> onNextClicked(view) );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_onboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just on first creation.
        UpgradeDialog.showUpgradeDialog(this);
    }
}
