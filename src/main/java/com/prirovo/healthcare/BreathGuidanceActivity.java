/*
 * Runs a five-page breathing guide: a ViewPager gets one fragment per page from the inner adapter,
 * with an intro page first and then four technique pages that each show a title, text and image.
 * The shared field page is updated by the swipe listener and by the button, and it drives both the
 * button label and the four indicator dots. Pressing the button past the last page leaves for the
 * main screen. The activity also serves as a HostActivity, handing out a database session named
 * after the stored user id.
 */
package com.prirovo.healthcare;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import data.DatabaseHelper;
import app.ui2.HostActivity;

public class BreathGuidanceActivity extends AppCompatActivity implements HostActivity {

    Button startButton;
    ImageView dot1;
    ImageView dot2;
    ImageView dot3;
    ImageView dot4;
    ImageView[] dots;

    int page = 0;
    ViewPager pager;


    @Override
    public DatabaseHelper getSession() {
        // The database name is "user" followed by the stored uid, so with no uid saved it becomes
        // "user-1".
        return DatabaseHelper.getInstance(this, "user" + getUserId());
    }


    @Override
    public int getUserId() {
        // Reads through the static application context, so CustomApplication.onCreate must already
        // have run; returns -1 when no uid is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        return prefs.getInt("uid", -1);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath_guidance);

        startButton = findViewById(R.id.breath_guide_btn);
        dot1 =  findViewById(R.id.dot_1);
        dot2 = findViewById(R.id.dot_2);
        dot3 = findViewById(R.id.dot_3);
        dot4 = findViewById(R.id.dot_4);

        // The array order matters: dots[d] stands for technique page d+1, which is how updateDots
        // picks the filled dot.
        dots = new ImageView[]{dot1, dot2, dot3, dot4};


        BreathPagerAdapter breathPagerAdapter = new BreathPagerAdapter(getSupportFragmentManager());


        // Set up the ViewPager with the sections adapter.
        pager = findViewById(R.id.container);


        pager.setAdapter(breathPagerAdapter);
        pager.setCurrentItem(page);
        // Page 0 is the intro, so this first call hides all the dots.
        updateDots(page);


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int animated, float v, int i1) {
                // The first argument is the position of the page on the left while a swipe is in
                // progress, so page and the dots follow the drag before the page settles.
                page = animated;
                updateDots(animated);
            }

            @Override
            public void onPageSelected(int i) {
                page = i;
                // Labels by page: 0 gets "lets go", 1 and 3 get "next tip", and every other page
                // (2 and 4) gets "got it".
                if (i == 0) {
                    startButton.setText(R.string.breath_guide_btn_lets_go);
                } else if (i == 1 || i == 3) {
                    startButton.setText(R.string.breath_guide_btn_next_tip);
                } else {
                    startButton.setText(R.string.breath_guide_btn_got_it);

                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        startButton.setOnClickListener(this::advancePage);

    }

    private void advancePage(View v) {
        // Increments before checking, so pressing on the last page (4) gives 5, which leaves the
        // guide instead of scrolling to a page that doesn't exist.
        page = page + 1;
        if (page >= 5) {
            AppUtils.goToMainScreen(this);
        } else if(page > 0){
            // The smooth scroll also fires the page listener, which updates the button label.
            pager.setCurrentItem(page, true);
            updateDots(page);
        }

    }

    /**
     * Dots are hidden on the intro; on page i from 1 to 4 only dots[i-1] is filled. For example, i
     * = 3 fills dots[2] and leaves the other three empty.
     */
    private void updateDots(int i) {
        if (i == 0) {
            // don't show dots for intro
            for (ImageView dot : dots) {
                dot.setVisibility(View.GONE);
            }
        } else {
            for (ImageView dot : dots) {
                dot.setVisibility(View.VISIBLE);
            }

            for (int d=0 ; d<dots.length ; ++d) {
                dots[d].setBackgroundResource(i == (d+1) ? R.drawable.ic_dot_full_teal : R.drawable.ic_dot_empty_teal);
            }
        }
    }


    /**
     * An inner class rather than a static one, because getPageTitle uses the activity's resources.
     */
    public class BreathPagerAdapter extends FragmentPagerAdapter {

        public BreathPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return BreathSectionFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 5 total pages.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.breath_guide_intro_title);
                case 1:
                    return getResources().getString(R.string.breath_guide_technique_1_title);
                case 2:
                    return getResources().getString(R.string.breath_guide_technique_2_title);
                case 3:
                    return getResources().getString(R.string.breath_guide_technique_3_title);
                case 4:
                    return getResources().getString(R.string.breath_guide_technique_4_title);
            }
            // Any position outside 0 to 4 has no title.
            return null;
        }
    }


    // ==============================================================================================

    /**
     * A fragment showing one page of the breath guide.
     */
    public static class BreathSectionFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Indexed by page number; entry 0 belongs to the intro, which onCreateView never reads
         * from these arrays.
         */
        String[] titles;
        String[] texts;
        /**
         * Entry 0 is never used, because images are only set for pages above 0.
         */
        int[] backgrounds = {0 , R.drawable.ic_seat, R.drawable.ic_breathing_lines, R.drawable.ic_soup, R.drawable.ic_breath_big};


        ImageView guideImage;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static BreathSectionFragment newInstance(int sectionNumber) {
            BreathSectionFragment fragment = new BreathSectionFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public BreathSectionFragment() {
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built in onCreate, where the fragment is attached and getResources can be called.
            titles = new String[]{"",
                    getResources().getString(R.string.breath_guide_technique_1_title), getResources().getString(R.string.breath_guide_technique_2_title),
                    getResources().getString(R.string.breath_guide_technique_3_title), getResources().getString(R.string.breath_guide_technique_4_title)};

            texts = new String[]{"", getResources().getString(R.string.breath_guide_technique_1_text),
                    getResources().getString(R.string.breath_guide_technique_2_text), getResources().getString(R.string.breath_guide_technique_3_text),
                    getResources().getString(R.string.breath_guide_technique_4_text)};

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_breath_guide, container, false);

            RelativeLayout introScreen = rootView.findViewById(R.id.intro_screen);
            RelativeLayout guideScreens = rootView.findViewById(R.id.breath_guide_screens);

            // Relies on the arguments bundle set by newInstance; the stored section number is
            // 1-based, so subtracting 1 gives 0 to 4.
            int page = getArguments().getInt(ARG_SECTION_NUMBER) - 1;
            Log.d("FM", "\u2660 Section " + page);

            // The intro and guide layouts are mutually exclusive: exactly one is visible on each
            // page.
            introScreen.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
            guideScreens.setVisibility(page == 0 ? View.GONE : View.VISIBLE);

            // Only guide pages fill the title, text and image from the arrays, so index 0 is never
            // read.
            if (page > 0) {
                TextView title = rootView.findViewById(R.id.breath_guide_title);
                title.setText(titles[page]);

                TextView text = rootView.findViewById(R.id.breath_guide_txt);
                text.setText(texts[page]);

                guideImage = rootView.findViewById(R.id.breath_guide_img);
                guideImage.setBackgroundResource(backgrounds[page]);
            }

            return rootView;
        }
    }


}
