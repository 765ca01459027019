/*
 * Walks the user through four breathing-technique pages in a ViewPager before the real breath
 * test. BreathPagerAdapter builds each page as a BreathSectionFragment from a 1-based section
 * number. The single button moves forward one page at a time. startCountdown disables that button
 * and fills the progress bar over five seconds, and it runs when the screen opens and again after
 * every forward step, so each page stays up for at least that long. currentPage is shared by the
 * page listener and nextPage, and stepping past the fourth page opens the breath test.
 */
package com.prirovo.healthcare;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

public class BreathGuidanceGen2Activity extends AppCompatActivity {

    ViewPager viewPager;
    Button nextButton;
    ProgressBar progressBar;
    /**
     * Zero-based index of the page shown; the page listener keeps it in step with swipes and
     * nextPage advances it on button clicks.
     */
    int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath_guidance_gen_2);
        nextButton = findViewById(R.id.breath_guide_btn);
        progressBar = findViewById(R.id.breath_guide_wait_pb);
        BreathPagerAdapter adapter = new BreathPagerAdapter(getSupportFragmentManager());
        // Must come after the two findViewById calls above, because the countdown at once resets
        // the progress bar and disables the button.
        startCountdown();
        viewPager = findViewById(R.id.container_gen2);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPage = position;
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Index 3 is the last of the four pages, so from here the button leads to the test
                // instead of another page.
                if (position == 3) {
                    nextButton.setText("Let's take a real test");
                } else {
                    nextButton.setText(R.string.button_next);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        nextButton.setOnClickListener(v -> nextPage(v));
    }

    /**
     * Restarts the five-second lock on the button: progress runs from 0 to 100, and only onFinish
     * enables the button again.
     */
    public CountDownTimer startCountdown() {
        progressBar.setProgress(0);
        nextButton.setEnabled(false);
        CountDownTimer mCountDownTimer = new CountDownTimer(5000, 1) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed share of the 5000 ms as a percentage; e.g. with 3750 ms left,
                // 3750*100/5000 = 75, so progress is 100 - 75 = 25.
                int progress = 100 - (int) (millisUntilFinished * 100 / 5000);
                progressBar.setProgress(progress);
            }

            @Override
            public void onFinish() {
                // Set to full explicitly, because the last tick can arrive before the bar has
                // reached 100.
                progressBar.setProgress(100);
                nextButton.setEnabled(true);
            }
        };
        mCountDownTimer.start();
        return mCountDownTimer;
    }

    /**
     * Moves one page forward and restarts the lock; from the last page (index 3) the increment
     * reaches 4, which opens the breath test instead.
     */
    private void nextPage(View v) {
        currentPage++;
        if (currentPage >= 4) {
            AppUtils.openBreathTest(this);
        } else if (currentPage > 0) {
            viewPager.setCurrentItem(currentPage, true);
            startCountdown();
        }
    }

    /**
     * One guidance page, showing a title, an HTML body text and an image chosen by its section
     * number.
     */
    public static class BreathSectionFragment extends Fragment {
        /**
         * Indexed by pageId like the two string arrays; entry 0 has no image because the first
         * page hides its picture.
         */
        int[] imageResIds = new int[]{0, R.drawable.ic_seat, R.drawable.breathing_technique, R.drawable.ic_soup};
        String[] bodyTexts;
        String[] titles;
        ImageView imageView;

        /**
         * Stores the 1-based section number in the fragment arguments, which the system keeps when
         * it recreates the fragment.
         */
        public static BreathSectionFragment newInstance(int sectionNumber) {
            BreathSectionFragment fragment = new BreathSectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Filled here rather than in field initializers, because getResources needs the
            // fragment to be attached to its host.
            bodyTexts = new String[]{getResources().getString(R.string.breath_guide_technique_gen2_1_text),
                    getResources().getString(R.string.breath_guide_technique_gen2_2_text),
                    getResources().getString(R.string.breath_guide_technique_gen2_3_text),
                    getResources().getString(R.string.breath_guide_technique_gen2_4_text)};
            titles = new String[]{getResources().getString(R.string.breath_guide_technique_gen2_1_title),
                    getResources().getString(R.string.breath_guide_technique_gen2_2_title),
                    getResources().getString(R.string.breath_guide_technique_gen2_3_title),
                    getResources().getString(R.string.breath_guide_technique_gen2_4_title)};
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_breath_guide_gen2, container, false);
            // Turns the 1-based section number back into an array index, so section 1 gives 0;
            // only 1 to 4 fit these four-entry arrays.
            int pageId = getArguments().getInt("section_number") - 1;
            Log.d("FM", "♠ Section " + pageId);

            RelativeLayout screens = rootView.findViewById(R.id.breath_guide_screens);
            screens.setVisibility(View.VISIBLE);
            TextView bodyTextView = rootView.findViewById(R.id.breath_guide_txt);
            bodyTextView.setText(Html.fromHtml(bodyTexts[pageId]));
            TextView breath_guide_title = rootView.findViewById(R.id.breath_guide_title);
            breath_guide_title.setVisibility(View.VISIBLE);
            TextView titleTextView = rootView.findViewById(R.id.breath_guide_txt2);
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(Html.fromHtml(titles[pageId]));
            imageView = rootView.findViewById(R.id.breath_guide_img);
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundResource(imageResIds[pageId]);
            // The first page has no picture, so its image view is removed from the layout after
            // the setup above.
            if (pageId == 0) {
                imageView.setVisibility(View.GONE);
            }
            return rootView;
        }
    }

    /**
     * Serves exactly four pages; getItem passes index + 1 and the fragment subtracts 1 again, so
     * both sides must keep the same offset.
     */
    public class BreathPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public BreathPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            return BreathSectionFragment.newInstance(index + 1);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page gets the same title whatever its position.
            return "Breath Technique";
        }
    }

}
