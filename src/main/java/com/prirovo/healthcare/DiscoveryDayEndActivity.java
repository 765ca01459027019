/*
 * Shows the end-of-discovery screens as pages in a pager, then swaps in a final layout where the
 * user sees or sets dates for four food challenges. The first page's fragment is looked up after a
 * delay, and its component count (pageType) decides whether there are 3 or 4 screens and which
 * colours the header uses. On the final screen each challenge gets a date dialog and then a time
 * dialog. Each picked time must be in the future and at least 48 hours from the other picked
 * times. Pressing next turns every non-zero picked time into stored notifications and a stored
 * scheduled challenge. The four time fields and four calendars are shared between the picker
 * callbacks, the spacing check and the scheduling step.
 */
package com.prirovo.healthcare;

import androidx.core.content.ContextCompat;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.data.ChallengeResultStore;
import app.data.DiscoveryNotificationStore;
import data.DatabaseHelper;
import app.data.PlanDataStore;
import app.data.ScheduledChallengeStore;
import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;
import app.ui2.HostActivity;

import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.Notifications.ExitStrategy.Delete;
import com.prirovo.healthcare.Notifications.TriggerStrategy.AlwaysTrigger;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the HostActivity for this screen, giving a per-user database session and the
 * current user id from default preferences.
 */
public class DiscoveryDayEndActivity extends AppCompatActivity implements HostActivity
{

    private SwipeDisabledViewPager pager;
    private TextView headerText;
    private TextView buttonText;
    private LinearLayout nextButtonContainer;
    private ImageView closeButton;
    private ProgressBar progressBar;
    private ImageView arrowNext;
    /**
     * Index of the pager page on screen. It is only changed by onNextPageClicked, and
     * scheduleSelectedChallenges reads it to tell whether the user came through the scheduling
     * page.
     */
    int currentPage = 0;

    private TextView remindLaterText;

    private Calendar fructoseCalendar;
    private Calendar lactoseCalendar;
    private Calendar inulinCalendar;
    private Calendar sorbitolCalendar;

    /**
     * Added to the current time in showScheduledChallenges as the default for any challenge
     * missing from the stored map. A stored time earlier than that default wins the comparison in
     * showEarliestChallenge.
     */
    private Long placeholderTime = 94670856000L;

    /**
     * Epoch millis picked for each challenge in this session. 0 means not picked or rejected by
     * the spacing check: checkChallengeSpacing skips it, scheduleChallenge skips it, and
     * formatEarliestDate ignores it.
     */
    private long fructoseTime = 0;
    private long lactoseTime = 0;
    private long inulinTime = 0;
    private long sorbitolTime = 0;

    /**
     * Stored food results keyed by challenge id (-10 fructose, -9 lactose, -8 sorbitol, -7
     * inulin). A key being present hides that challenge's row on the unscheduled screen.
     */
    private LinkedHashMap<Integer, Float> challengeAmounts;
    /**
     * Stored scheduled times keyed by the same challenge ids. It is loaded when the final layout
     * is built, and an empty map selects the unscheduled view.
     */
    private LinkedHashMap<Integer, Long> scheduledChallenges;

    private Button nextButton;
    private Button reportButton;

    /**
     * Stays 0 until the delayed fragment lookup in onCreate sets it to 3 or 4.
     */
    int totalScreens;
    /**
     * Copied from the first page fragment's getComponentCount(). The value 4 selects the white "3
     * of 3" styling and the report button instead of scheduling.
     */
    int pageType;

    /**
     * The comparison is strict, so a time equal to the current millisecond counts as past.
     */
    private boolean isFutureTime(long timeSet)
    {
        if (timeSet > System.currentTimeMillis())
        {
            return true;
        }

        return false;
    }

    /**
     * Schedules a preparation notification at preparationTime and a challenge notification at
     * challengeTime, plus the reminders from AppUtils, then saves every resulting id in one
     * DiscoveryNotificationStore. The int that store returns becomes the preparation id recorded
     * with the scheduled challenge.
     */
    private int scheduleNotifications(long challengeTime, long preparationTime, SharedPreferences sharedPreferences, Challenge challenge)
    {
        // Resets the preparation flag before any notification for this challenge is scheduled.
        sharedPreferences.edit().putBoolean("digestive assistant challenge preparation", false).apply();

        ScheduledNotification notification2 = NotificationFactory.createWithMessage(NotificationType.FODMAP_TEST,
                "Time to prepare for your Food Challenge",
                "Press for Low FODMAP meal ideas", "MainActivity", TimeUnit.MINUTES.toMillis(30),
                preparationTime);

        ScheduledNotification notification = NotificationFactory.createWithMessage(NotificationType.FODMAP_TEST,
                getString(R.string.notification_title_challenge),
                getString(R.string.notification_text_challenge), "PrepChecklistFragment", TimeUnit.MINUTES.toMillis(30), challengeTime);

        notification2.setTrigger(new AlwaysTrigger());
        notification2.setExit(new Delete());
        // The preparation notification is scheduled first because its id is passed into
        // AppUtils.scheduleChallengeReminders, which links the reminders to it.
        int prepNotificationID = notification2.schedule(this);
        int localid = prepNotificationID;
        // The returned ids are copied into a new ArrayList so that the two ids below can be
        // appended to it.
        List<Integer> ids = new ArrayList<>(AppUtils.scheduleChallengeReminders(this,challengeTime, sharedPreferences,challenge, prepNotificationID));

        notification.setTrigger(new AlwaysTrigger());
        notification.setExit(new Delete());
        // Both notifications use AlwaysTrigger and the Delete exit strategy. Only the order in
        // which they are scheduled differs.
        ids.add(notification.schedule(this));

        // The preparation id is added at the end, so the saved list ends with the challenge
        // notification id followed by the preparation id.
        ids.add(localid);

        DiscoveryNotificationStore store = new DiscoveryNotificationStore(this);
        // All ids of this challenge are saved in a single call, and the return value is passed
        // back to scheduleChallenge.
        return store.saveNotifications(ids);
    }

    /**
     * Finds the smallest non-zero time and formats it with the US-locale pattern "MMMM dd", for
     * example "March 05". If every entry is 0, earliestTime stays Long.MAX_VALUE and that value is
     * formatted. scheduleChallenge only calls this after its own time proved non-zero, so at least
     * one entry is set there.
     */
    private String formatEarliestDate(long[] times) {
        long earliestTime = Long.MAX_VALUE;

        for (long time : times) {
            if (time != 0 && time < earliestTime) {  // Ensuring the time is non-zero
                earliestTime = time;
            }
        }

        Date date = new Date(earliestTime);
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd", Locale.US);
        return formatter.format(date);
    }

    /**
     * Goes back to MainActivity without scheduling anything and without calling finish().
     */
    private void onCloseClicked(View v)
    {
        Intent returnToMainScreenIntent = new Intent(this, MainActivity.class);
        startActivity(returnToMainScreenIntent);
        return;
    }

    private void onRemindLaterClicked(View v)
    {
        Intent returnToMainScreenIntent = new Intent(this, MainActivity.class);
        startActivity(returnToMainScreenIntent);
        return;
    }

    /**
     * Opens the programme summary and finishes this activity. This is the only handler here that
     * calls finish().
     */
    private void onReportClicked(View v)
    {
        Intent openWellDayProgramReport = new Intent(this, EndOf6WDPSummaryActivity.class);
        startActivity(openWellDayProgramReport);
        finish();
        return;
    }

    /**
     * Scheduling must run before navigation. It only acts when currentPage is 2, so on the
     * 3-screen flow it returns without scheduling.
     */
    private void onNextClicked(View v) {
        scheduleSelectedChallenges();
        Intent returnToMainScreenIntent = new Intent(this, MainActivity.class);
        startActivity(returnToMainScreenIntent);
        return;
    }

    private void onFinalCloseClicked(View v)
    {
        Intent returnToMainScreenIntent = new Intent(this, MainActivity.class);
        startActivity(returnToMainScreenIntent);
        return;
    }

    /**
     * Advances the pager until currentPage reaches totalScreens - 2, then replaces the whole
     * layout with the final screen. With 4 screens, pages 0 and 1 advance and the click on page 2
     * builds the final screen. With 3 screens, the click on page 1 already does, so pager page 2
     * is never reached. While totalScreens is still 0, the condition holds on page 0.
     */
    private void onNextPageClicked(View v)
    {

        if (currentPage >= (totalScreens - 2)) {

            // setContentView replaces the pager layout, so views found in onCreate are off screen
            // from here on. Every view of the final screen is looked up again below.
            setContentView(R.layout.fragment_discovery_end_screen_final);

            nextButton = (Button) findViewById(R.id.btn_next2);
            reportButton = (Button) findViewById(R.id.btn_report);
            remindLaterText = (TextView) findViewById(R.id.btn_remind_later);

            TextView body = (TextView) findViewById(R.id.screen4_body);
            ImageView closeButton2 = (ImageView) findViewById(R.id.close_button2);
            TextView headerText2 = (TextView) findViewById(R.id.header_text1);
            ProgressBar progressBar2 = (ProgressBar) findViewById(R.id.progress_bar1);
            RelativeLayout container = (RelativeLayout) findViewById(R.id.final_screen);
            RelativeLayout nextBtnLayout = (RelativeLayout) findViewById(R.id.button_next_container);
            RelativeLayout reportBtnLayout = (RelativeLayout) findViewById(R.id.report_button_container);
            LinearLayout finalScreenContentLayout = (LinearLayout) findViewById(R.id.final_screen_content);
            LinearLayout completeScreenContentLayout = (LinearLayout) findViewById(R.id.complete_screen_content);

            // The stored schedules and food results are loaded before the branch below, because
            // both the branch test and the show methods read these fields.
            ScheduledChallengeStore scheduledChallengeStore = new ScheduledChallengeStore(getApplicationContext(), getUserId());
            scheduledChallenges = scheduledChallengeStore.getScheduledTimes(getUserId());

            ChallengeResultStore results = new ChallengeResultStore(this);
            challengeAmounts = results.getFoodResults();


            // The 3-screen case shows the completion content and the report button and hides the
            // next button, so scheduling cannot be started from here.
            if (pageType == 4) {
                headerText2.setTextColor(getResources().getColor(R.color.white));
                headerText2.setText("3 of 3");
                progressBar2.getProgressDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                closeButton2.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));

                container.setBackgroundColor(getResources().getColor(R.color.button_pressed_alt));

                reportBtnLayout.setVisibility(View.VISIBLE);
                nextBtnLayout.setVisibility(View.GONE);

                finalScreenContentLayout.setVisibility(View.GONE);
                completeScreenContentLayout.setVisibility(View.VISIBLE);

            } else if (scheduledChallenges.size() == 0) {
                // With nothing scheduled yet, the rows for challenges without a stored result are
                // shown with date pickers. showUnscheduledChallenges reads challengeAmounts, which
                // is assigned just above.
                body.setText(getResources().getString(R.string.discovery_end_screen4_notscheduled));
                showUnscheduledChallenges();
                nextButton.setText("I'll pick a date later");

                reportBtnLayout.setVisibility(View.GONE);
                nextBtnLayout.setVisibility(View.VISIBLE);
                finalScreenContentLayout.setVisibility(View.VISIBLE);
                completeScreenContentLayout.setVisibility(View.GONE);
            } else {

                // With at least one stored schedule, only the scheduled rows are shown with their
                // dates, and the body names the earliest challenge.
                showScheduledChallenges();
                nextButton.setText("Thanks!");

                reportBtnLayout.setVisibility(View.GONE);
                nextBtnLayout.setVisibility(View.VISIBLE);
                finalScreenContentLayout.setVisibility(View.VISIBLE);
                completeScreenContentLayout.setVisibility(View.GONE);
            }

            // Listeners are attached after every branch, including for views that the branch hid.
            remindLaterText.setOnClickListener(v2 -> onRemindLaterClicked(v2));
            reportButton.setOnClickListener(v2 -> onReportClicked(v2));
            nextButton.setOnClickListener(v2 -> onNextClicked(v2));
            closeButton2.setOnClickListener(v2 -> onFinalCloseClicked(v2));
        }
        else
        {
            // The pager moves one page at a time with animation, and onPageSelected then updates
            // the header and progress bar.
            currentPage++;
            pager.setCurrentItem(currentPage,true);
        }

    }

    @Override
    public DatabaseHelper getSession() {
        // Each user id gets its own database name, so a missing uid (-1) opens the database named
        // "user-1".
        return DatabaseHelper.getInstance(this, "user" + getUserId());
    }
    @Override
    public int getUserId() {
        // Returns -1 when no "uid" is stored in default preferences.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("uid", -1);
    }

    /**
     * Must run after pageType is set. Before that it is 0 and the else branch's accent colours
     * apply.
     */
    private void updateHeaderStyle()
    {
        if (pageType == 4) {
            headerText.setTextColor(getResources().getColor(R.color.white));
            progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
            buttonText.setTextColor(getResources().getColor(R.color.white));
            arrowNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_forward_arrow));
        }
        else
        {
            headerText.setTextColor(getResources().getColor(R.color.colorAccent));
            progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.FM_new_blue), PorterDuff.Mode.SRC_IN);
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_da_close));
            buttonText.setTextColor(getResources().getColor(R.color.colorAccent));
            arrowNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_right_long_blue));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This layout holds the pager and the header views found below. onNextPageClicked later
        // swaps it out.
        setContentView(R.layout.activity_discovery_end_6wp);

        nextButtonContainer = (LinearLayout) findViewById(R.id.btn_next);
        buttonText = (TextView) findViewById(R.id.button_txt);
        headerText = (TextView)findViewById(R.id.header_text);
        closeButton = (ImageView)findViewById(R.id.close_button);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        arrowNext = (ImageView)findViewById(R.id.arrow_next);

        // Each page comes from ChallengePagerAdapter as a DiscoveryEndScreenFragment numbered from
        // 1.
        ChallengePagerAdapter challengePagerAdapter = new ChallengePagerAdapter(getSupportFragmentManager());

        pager = (SwipeDisabledViewPager) findViewById(R.id.container);

        pager.setAdapter(challengePagerAdapter);
        pager.setCurrentItem(currentPage);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Progress goes 25, 50 and 75 for pages 0 to 2. The header uses totalScreens, so
                // it reads "of 0" if a page changes before the delayed lookup sets it.
                switch(i) {
                    case 0:
                        buttonText.setText("Digestive Profile");
                        headerText.setText("1 of " + totalScreens);
                        progressBar.setProgress(25);
                        break;

                    case 1:
                        buttonText.setText("Next");
                        headerText.setText("2 of " + totalScreens);
                        progressBar.setProgress(50);
                        // On the 3-screen flow, reaching the second page resets the user's plan
                        // through PlanDataStore. The 4-screen flow never does this.
                        if (totalScreens == 3)
                        {
                           new PlanDataStore((HostActivity) DiscoveryDayEndActivity.this).resetPlan();
                        }
                        break;

                    case 2:
                        buttonText.setText("Next");
                        headerText.setText("3 of " + totalScreens);
                        progressBar.setProgress(75);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

        });

        // Read the first page's fragment after a short delay
        Handler handler = new Handler();
        // The fragment is only added to the FragmentManager after the pager lays out, hence the
        // 150 ms delay; if it is still missing then, the lookup runs again 150 ms later.
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives
                // its fragments, so this finds the fragment on the current page.
                String fragmentTag = "android:switcher:" + pager .getId() + ":" + pager .getCurrentItem();
                DiscoveryEndScreenFragment temp = (DiscoveryEndScreenFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                if (temp == null) {
                    // Retries every 150 ms until the fragment exists, and stops once the activity
                    // is destroyed.
                    if (!isDestroyed())
                        handler.postDelayed(this, 150);
                    return;
                }
                // The fragment's component count sets the page type. The header style and screen
                // count below both depend on it.
                pageType = temp.getComponentCount();

                updateHeaderStyle();

                // pageType 4 gives 3 screens, and any other value gives 4. This changes where
                // onNextPageClicked switches to the final layout.
                if (pageType == 4) {
                    totalScreens = 3;
                }
                else
                {
                    totalScreens = 4;
                }

                headerText.setText("1 of " + totalScreens);
            }
        }, 150);

        // These listeners are attached to views of the first layout. Views of the final layout get
        // their own listeners in onNextPageClicked.
        closeButton.setOnClickListener(v-> onCloseClicked(v));
        nextButtonContainer.setOnClickListener(v-> onNextPageClicked(v));
    }

    /**
     * Compares all six pairs of the four times, skipping any pair containing 0. A pair less than
     * 172,800,000 ms (48 hours) apart in either direction fails. For example, fructose at Monday
     * 09:00 and lactose at Tuesday 09:00 differ by 86,400,000 and fail, while exactly 48 hours
     * apart passes because the test is strict. Each failing pair shows its own toast, so several
     * clashes give several toasts.
     */
    public boolean checkChallengeSpacing(long fructoseTime, long lactoseTime, long inulinTime, long sorbitolTime) {

        long[] challenges = {fructoseTime, lactoseTime, inulinTime, sorbitolTime};
        boolean isValid = true;

        for (int i = 0; i < challenges.length - 1; i++) {
            for (int j = i + 1; j < challenges.length; j++) {

                // A 0 means not picked, so that challenge cannot clash.
                if (challenges[i] == 0 || challenges[j] == 0) {
                    continue;
                }

                long difference = challenges[i] - challenges[j];

                // Checking both bounds handles either order of the two times without taking an
                // absolute value.
                if (difference < 172800000 && difference > -172800000) {
                    Toast.makeText(DiscoveryDayEndActivity.this, R.string.schedule_challenges_toast_txt, Toast.LENGTH_SHORT).show();
                    isValid = false;
                    // The loop keeps going after a clash. The result is already false but every
                    // pair is still checked.
                    continue;
                }
            }
        }

        return isValid;
    }

    /**
     * Needs challengeAmounts and nextButton to be set first; onNextPageClicked does both before
     * calling this.
     */
    public void showUnscheduledChallenges() {

        LinearLayout fructoseContainer = (LinearLayout) findViewById(R.id.fructose_container);
        fructoseContainer.setVisibility(View.VISIBLE);
        LinearLayout lactoseContainer = (LinearLayout) findViewById(R.id.lactose_container);
        lactoseContainer.setVisibility(View.VISIBLE);
        LinearLayout inulinContainer = (LinearLayout) findViewById(R.id.inulin_container);
        inulinContainer.setVisibility(View.VISIBLE);
        LinearLayout sorbitolContainer = (LinearLayout) findViewById(R.id.sorbitol_container);
        sorbitolContainer.setVisibility(View.VISIBLE);

        // Walks the ids -7 down to -10. Any challenge that already has a food result has its row
        // hidden, so only untested challenges can be scheduled.
        for (int i = -7; i >= -10; i--) {
            if (challengeAmounts.containsKey(i)) {
                switch (i) {
                    case -10: // fructose
                        fructoseContainer.setVisibility(View.GONE);
                        break;

                    case -9: // lactose
                        lactoseContainer.setVisibility(View.GONE);
                        break;

                    case -7: // inulin
                        inulinContainer.setVisibility(View.GONE);
                        break;

                    case -8: // sorbitol
                        sorbitolContainer.setVisibility(View.GONE);
                        break;
                }
            }
        }

        LinearLayout fructoseScheduleLayout = (LinearLayout) findViewById(R.id.schedule_challenge_fructose);
        LinearLayout lactoseScheduleLayout = (LinearLayout) findViewById(R.id.schedule_challenge_lactose);
        LinearLayout inulinScheduleLayout = (LinearLayout) findViewById(R.id.schedule_challenge_inulin);
        LinearLayout sorbitolScheduleLayout = (LinearLayout) findViewById(R.id.schedule_challenge_sorbitol);

        EditText fructoseDatePickerText = (EditText) findViewById(R.id.fructose_date);
        EditText lactoseDatePickerText = (EditText) findViewById(R.id.lactose_date);
        EditText inulinDatePickerText = (EditText) findViewById(R.id.inulin_date);
        EditText sorbitolDatePickerText = (EditText) findViewById(R.id.sorbitol_date);

        //remove keyboard from showing
        fructoseDatePickerText.setInputType(InputType.TYPE_NULL);
        lactoseDatePickerText.setInputType(InputType.TYPE_NULL);
        inulinDatePickerText.setInputType(InputType.TYPE_NULL);
        sorbitolDatePickerText.setInputType(InputType.TYPE_NULL);

        // Each calendar starts at the current time, so each date dialog first opens on today and
        // each time dialog on the current hour and minute.
        fructoseCalendar = GregorianCalendar.getInstance();
        fructoseDatePickerText.setOnClickListener(v -> showFructoseDatePicker(fructoseDatePickerText, fructoseScheduleLayout, v));

        lactoseCalendar = GregorianCalendar.getInstance();
        lactoseDatePickerText.setOnClickListener(v -> showLactoseDatePicker(lactoseDatePickerText, lactoseScheduleLayout, v));

        inulinCalendar = GregorianCalendar.getInstance();
        inulinDatePickerText.setOnClickListener(v -> showInulinDatePicker(inulinDatePickerText, inulinScheduleLayout, v));

        sorbitolCalendar = GregorianCalendar.getInstance();
        sorbitolDatePickerText.setOnClickListener(v -> showSorbitolDatePicker(sorbitolDatePickerText, sorbitolScheduleLayout, v));

    }

    /**
     * Only reads the stored map and changes what the rows show. It does not set the time fields,
     * so the pickers and the spacing check start from 0.
     */
    public void showScheduledChallenges() {

        EditText inulinDatePickerText = (EditText) findViewById(R.id.inulin_date);
        EditText lactoseDatePickerText = (EditText) findViewById(R.id.lactose_date);
        EditText fructoseDatePickerText = (EditText) findViewById(R.id.fructose_date);
        EditText sorbitolDatePickerText = (EditText) findViewById(R.id.sorbitol_date);
        LinearLayout inulinScheduleLayout = (LinearLayout) findViewById(R.id.schedule_challenge_inulin);
        LinearLayout fructoseScheduleLayout = (LinearLayout) findViewById(R.id.schedule_challenge_fructose);
        LinearLayout sorbitolScheduleLayout = (LinearLayout) findViewById(R.id.schedule_challenge_sorbitol);
        LinearLayout lactoseScheduleLayout = (LinearLayout) findViewById(R.id.schedule_challenge_lactose);

        // These locals shadow the fields of the same names and only feed showEarliestChallenge.
        Long fructoseTime = System.currentTimeMillis() + placeholderTime;
        Long lactoseTime = System.currentTimeMillis() + placeholderTime;
        Long inulinTime = System.currentTimeMillis() + placeholderTime;
        Long sorbitolTime = System.currentTimeMillis() + placeholderTime;

        LinearLayout fructoseContainer = (LinearLayout) findViewById(R.id.fructose_container);
        fructoseContainer.setVisibility(View.GONE);
        LinearLayout lactoseContainer = (LinearLayout) findViewById(R.id.lactose_container);
        lactoseContainer.setVisibility(View.GONE);
        LinearLayout inulinContainer = (LinearLayout) findViewById(R.id.inulin_container);
        inulinContainer.setVisibility(View.GONE);
        LinearLayout sorbitolContainer = (LinearLayout) findViewById(R.id.sorbitol_container);
        sorbitolContainer.setVisibility(View.GONE);

        // Every row starts hidden. Each id found in scheduledChallenges makes its row visible,
        // fills in the stored date and uses the filled background.
        for (int i = -7; i >= -10; i--) {
            if (scheduledChallenges.containsKey(i)) {
                switch (i) {
                    case -10: // fructose
                        fructoseContainer.setVisibility(View.VISIBLE);
                        fructoseDatePickerText.setText(AppUtils.formatChallengeDate(scheduledChallenges.get(i)));
                        fructoseScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_red_background));
                        fructoseTime = (scheduledChallenges.get(i));
                        break;

                    case -9: // lactose
                        lactoseContainer.setVisibility(View.VISIBLE);
                        lactoseDatePickerText.setText(AppUtils.formatChallengeDate(scheduledChallenges.get(i)));
                        lactoseScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_blue_background));
                        lactoseTime = (scheduledChallenges.get(i));
                        break;

                    case -7: // inulin
                        inulinContainer.setVisibility(View.VISIBLE);
                        inulinDatePickerText.setText(AppUtils.formatChallengeDate(scheduledChallenges.get(i)));
                        inulinScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_green_background));
                        inulinTime = (scheduledChallenges.get(i));
                        break;

                    case -8: // sorbitol
                        sorbitolContainer.setVisibility(View.VISIBLE);
                        sorbitolDatePickerText.setText(AppUtils.formatChallengeDate(scheduledChallenges.get(i)));
                        sorbitolScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_yellow_background));
                        sorbitolTime = (scheduledChallenges.get(i));
                        break;
                }

                // Runs once per stored challenge found. The last call sees every time found so
                // far, so the body ends up naming the earliest stored challenge.
                showEarliestChallenge(fructoseTime, lactoseTime, inulinTime, sorbitolTime);
            }
        }
    }

    /**
     * Picks the smallest of the four times and names it in the body text. Ties go to the first
     * match in the order inulin, fructose, lactose, sorbitol.
     */
    public void showEarliestChallenge(long fTime, long lTime, long iTime, long sTime)
    {
        TextView body = (TextView) findViewById(R.id.screen4_body);

        // Nested Math.min gives the minimum of all four times. Equality tests against each
        // argument then decide which label is used.
        long earliestChallenge = Math.min(Math.min(Math.min(fTime, lTime), iTime), sTime);

        if (earliestChallenge == iTime)
        {
            body.setText(getResources().getString(R.string.discovery_end_screen4_scheduled, "Inulin"));
        }
        else if (earliestChallenge == fTime)
        {
            body.setText(getResources().getString(R.string.discovery_end_screen4_scheduled, "Fructose"));
        }
        else if (earliestChallenge == lTime)
        {
            body.setText(getResources().getString(R.string.discovery_end_screen4_scheduled, "Lactose"));
        }
        else
        {
            body.setText(getResources().getString(R.string.discovery_end_screen4_scheduled, "Sorbitol"));
        }
    }

    /**
     * Opens the date dialog for inulin. Choosing a date chains into onInulinDateSet, which opens
     * the time dialog.
     */
    private void showInulinDatePicker(EditText datePickerText, LinearLayout inulinScheduleLayout, View v)
    {

        // nextButton belongs to the final layout, which onNextPageClicked builds before any picker
        // listener is attached.
        nextButton.setText("DONE");

        //remove cursor
        datePickerText.setCursorVisible(false);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                DiscoveryDayEndActivity.this,
                (_view, year, month, dayOfMonth) -> onInulinDateSet(datePickerText, inulinScheduleLayout, _view, year, month, dayOfMonth),
                inulinCalendar.get(Calendar.YEAR),
                inulinCalendar.get(Calendar.MONTH),
                inulinCalendar.get(Calendar.DAY_OF_MONTH));

        // Blocks past dates only. A past time on today can still be chosen, which is why the time
        // callback checks isFutureTime.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * Keeps the chosen date together with the calendar's previous hour and minute, so the time
     * dialog opens on the last time used for this challenge.
     */
    private void onInulinDateSet(EditText datePickerText, LinearLayout inulinScheduleLayout,
                                 DatePicker view, int year, int month, int dayOfMonth) {
        // The month comes zero-based from DatePicker and goes straight into GregorianCalendar,
        // which uses the same convention.
        inulinCalendar = new GregorianCalendar(year,month,dayOfMonth, inulinCalendar.get(Calendar.HOUR_OF_DAY), inulinCalendar.get(Calendar.MINUTE));

        // The final false argument shows the time dialog in 12-hour mode.
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                DiscoveryDayEndActivity.this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        inulinCalendar.set(Calendar.HOUR_OF_DAY, hour);
                        inulinCalendar.set(Calendar.MINUTE, minute);

                        // A past time is rejected with a toast, and inulinTime keeps its previous
                        // value.
                        if (!isFutureTime(inulinCalendar.getTimeInMillis()))
                        {
                            Toast.makeText(DiscoveryDayEndActivity.this, R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The field is set before the spacing check because the check reads all
                        // four fields.
                        inulinTime = inulinCalendar.getTimeInMillis();

                        // On success the formatted date is shown with the filled green background.
                        if (checkChallengeSpacing(fructoseTime,lactoseTime,inulinTime,sorbitolTime))
                        {
                            datePickerText.setText(AppUtils.formatCalendarDate(inulinCalendar));
                            inulinScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_green_background));
                        }

                        else
                        {
                            // On a clash the text goes back to its prompt and the border-only
                            // background, and inulinTime returns to 0. inulinCalendar still holds
                            // the rejected value, so the next dialog opens there.
                            datePickerText.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
                            inulinScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_green_border));
                            inulinTime = 0;
                        }

                    }
                },
                inulinCalendar.get(Calendar.HOUR_OF_DAY),
                inulinCalendar.get(Calendar.MINUTE),
                false);


       // The title is set on the time dialog only. The date dialog above has no custom title.
       timePickerDialog.setTitle(R.string.dialog_select_time);
       timePickerDialog.show();
    }

    /**
     * Sorbitol version of the inulin picker flow, using yellow backgrounds.
     */
    private void showSorbitolDatePicker(EditText datePickerText, LinearLayout sorbitolScheduleLayout, View v)
    {

        nextButton.setText("DONE");

        //remove cursor
        datePickerText.setCursorVisible(false);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                DiscoveryDayEndActivity.this,
                (view, year, month, dayOfMonth) -> onSorbitolDateSet(datePickerText, sorbitolScheduleLayout, view, year, month, dayOfMonth),
                sorbitolCalendar.get(Calendar.YEAR),
                sorbitolCalendar.get(Calendar.MONTH),
                sorbitolCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    private void onSorbitolDateSet(EditText datePickerText, LinearLayout sorbitolScheduleLayout,
                                   DatePicker view, int year, int month, int dayOfMonth) {
        // Same handling as onInulinDateSet: the new date keeps the previous hour and minute.
        sorbitolCalendar = new GregorianCalendar(year,month,dayOfMonth, sorbitolCalendar.get(Calendar.HOUR_OF_DAY), sorbitolCalendar.get(Calendar.MINUTE));


        TimePickerDialog timePickerDialog = new TimePickerDialog(
                DiscoveryDayEndActivity.this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        sorbitolCalendar.set(Calendar.HOUR_OF_DAY, hour);
                        sorbitolCalendar.set(Calendar.MINUTE, minute);

                        // A past time is rejected with a toast, and sorbitolTime keeps its
                        // previous value.
                        if (!isFutureTime(sorbitolCalendar.getTimeInMillis()))
                        {
                            Toast.makeText(DiscoveryDayEndActivity.this, R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        sorbitolTime = sorbitolCalendar.getTimeInMillis();

                        // All four fields are checked, so a clash with any picked challenge clears
                        // sorbitolTime to 0.
                        if (checkChallengeSpacing(fructoseTime,lactoseTime,inulinTime,sorbitolTime))
                        {
                            datePickerText.setText(AppUtils.formatCalendarDate(sorbitolCalendar));
                            sorbitolScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_yellow_background));
                        }

                        else
                        {
                            datePickerText.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
                            sorbitolScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_yellow_border));
                            sorbitolTime = 0;
                        }
                    }
                },
                sorbitolCalendar.get(Calendar.HOUR_OF_DAY),
                sorbitolCalendar.get(Calendar.MINUTE),
                false);

        timePickerDialog.setTitle(R.string.dialog_select_time);
        timePickerDialog.show();
    }

    /**
     * Fructose version of the picker flow, using red backgrounds.
     */
    private void showFructoseDatePicker(EditText datePickerText, LinearLayout fructoseScheduleLayout, View v)
    {
        nextButton.setText("DONE");

        //remove cursor
        datePickerText.setCursorVisible(false);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                DiscoveryDayEndActivity.this,
                (view, year, month, dayOfMonth) -> onFructoseDateSet(datePickerText, fructoseScheduleLayout, view, year, month, dayOfMonth),
                fructoseCalendar.get(Calendar.YEAR),
                fructoseCalendar.get(Calendar.MONTH),
                fructoseCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    private void onFructoseDateSet(EditText datePickerText, LinearLayout fructoseScheduleLayout,
                                   DatePicker view, int year, int month, int dayOfMonth) {
        fructoseCalendar = new GregorianCalendar(year,month,dayOfMonth, fructoseCalendar.get(Calendar.HOUR_OF_DAY), fructoseCalendar.get(Calendar.MINUTE));

        TimePickerDialog timePickerDialog = new TimePickerDialog(
                DiscoveryDayEndActivity.this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        fructoseCalendar.set(Calendar.HOUR_OF_DAY, hour);
                        fructoseCalendar.set(Calendar.MINUTE, minute);

                        // Same future-time rule as the other challenges. A rejected time leaves
                        // fructoseTime unchanged.
                        if (!isFutureTime(fructoseCalendar.getTimeInMillis()))
                        {
                            Toast.makeText(DiscoveryDayEndActivity.this, R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        fructoseTime = fructoseCalendar.getTimeInMillis();

                        // Fructose is checked against the other three current fields. On failure
                        // fructoseTime returns to 0.
                        if (checkChallengeSpacing(fructoseTime,lactoseTime,inulinTime,sorbitolTime))
                        {
                            datePickerText.setText(AppUtils.formatCalendarDate(fructoseCalendar));
                            fructoseScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_red_background));
                        }
                        else
                        {
                            datePickerText.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
                            fructoseScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_red_border));
                            fructoseTime = 0;
                        }
                    }
                },
                fructoseCalendar.get(Calendar.HOUR_OF_DAY),
                fructoseCalendar.get(Calendar.MINUTE),
                false);

        timePickerDialog.setTitle(R.string.dialog_select_time);
        timePickerDialog.show();
    }

    /**
     * Lactose version of the picker flow, using blue backgrounds.
     */
    private void showLactoseDatePicker(EditText datePickerText, LinearLayout lactoseScheduleLayout, View v)
    {
        nextButton.setText("DONE");

        //remove cursor
        datePickerText.setCursorVisible(false);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                DiscoveryDayEndActivity.this,
                (view, year, month, dayOfMonth) -> onLactoseDateSet(datePickerText, lactoseScheduleLayout, view, year, month, dayOfMonth),
                lactoseCalendar.get(Calendar.YEAR),
                lactoseCalendar.get(Calendar.MONTH),
                lactoseCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    private void onLactoseDateSet(EditText datePickerText, LinearLayout lactoseScheduleLayout,
                                  DatePicker view, int year, int month, int dayOfMonth) {
        lactoseCalendar = new GregorianCalendar(year,month,dayOfMonth, lactoseCalendar.get(Calendar.HOUR_OF_DAY), lactoseCalendar.get(Calendar.MINUTE));


        TimePickerDialog timePickerDialog = new TimePickerDialog(
                DiscoveryDayEndActivity.this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        lactoseCalendar.set(Calendar.HOUR_OF_DAY, hour);
                        lactoseCalendar.set(Calendar.MINUTE, minute);

                        // Same future-time rule as the other challenges. A rejected time leaves
                        // lactoseTime unchanged.
                        if (!isFutureTime(lactoseCalendar.getTimeInMillis()))
                        {
                            Toast.makeText(DiscoveryDayEndActivity.this, R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        lactoseTime = lactoseCalendar.getTimeInMillis();

                        // Lactose is checked against the other three current fields. On failure
                        // lactoseTime returns to 0.
                        if (checkChallengeSpacing(fructoseTime,lactoseTime,inulinTime,sorbitolTime))
                        {
                            datePickerText.setText(AppUtils.formatCalendarDate(lactoseCalendar));
                            lactoseScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_blue_background));
                        }

                        else
                        {
                            datePickerText.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
                            lactoseScheduleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_blue_border));
                            lactoseTime = 0;
                        }
                    }
                },
                lactoseCalendar.get(Calendar.HOUR_OF_DAY),
                lactoseCalendar.get(Calendar.MINUTE),
                false);

        timePickerDialog.setTitle(R.string.dialog_select_time);
        timePickerDialog.show();
    }

    private void scheduleSelectedChallenges()
    {
        // Check that you're on the schedule page
        if (currentPage != 2) {
            // On the 3-screen flow the final layout is reached from page 1, so nothing is
            // scheduled.
            return;
        }

        // Challenges are scheduled in the order fructose, lactose, inulin, sorbitol. If one
        // throws, the ones before it stay scheduled and the rest are skipped.
        try {

            // The third argument is the challenge id, which matches the keys used by the result
            // and schedule maps. The amount and unit are passed as the challenge's serving.
            Challenge fructose = new Challenge(AppUtils.getCurrentUserId(this),System.currentTimeMillis(),-10,"Fructose",25,"grams");
            scheduleChallenge(fructoseTime,fructose);

            Challenge lactose = new Challenge(AppUtils.getCurrentUserId(this),System.currentTimeMillis(),-9,"Lactose",25,"grams");
            scheduleChallenge(lactoseTime,lactose);

            Challenge inulin = new Challenge(AppUtils.getCurrentUserId(this),System.currentTimeMillis(),-7,"Inulin",10,"grams");
            scheduleChallenge(inulinTime,inulin);

            Challenge sorbitol = new Challenge(AppUtils.getCurrentUserId(this),System.currentTimeMillis(),-8,"Sorbitol",10,"grams");
            scheduleChallenge(sorbitolTime,sorbitol);

            // The times are never negative, so a positive sum means at least one challenge was
            // picked and passed to scheduleChallenge.
            if (fructoseTime + inulinTime + lactoseTime + sorbitolTime > 0) {
                Toast.makeText(DiscoveryDayEndActivity.this, R.string.schedule_challenge_toast, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
            // Failures are logged, reported to Crashlytics and shown as a toast instead of being
            // rethrown, so navigation to MainActivity still happens.
            Log.e("FM", e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(DiscoveryDayEndActivity.this, R.string.unable_to_schedule_challenge_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Skips unpicked challenges. Otherwise it schedules the notifications, stores the challenge
     * with the preparation id, and updates the earliest-date and scheduled flags in preferences.
     */
    private void scheduleChallenge(long time, Challenge challenge)
    {
        if (time == 0) {
            return;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences (this);
        // The challenge name is kept in preferences only while its notifications are being
        // scheduled. scheduleNotifications gets the same preferences and passes them to AppUtils.
        sharedPreferences.edit().putString("name_of_current_challenge",challenge.label).apply();

        // Preparation is 18 × 60 × 60 × 1000 = 64,800,000 ms before the challenge. For example, a
        // challenge at Thursday 10:00 gets its preparation notification at Wednesday 16:00.
        int preparationId = scheduleNotifications(time, time - 18 * 60 * 60 * 1000, sharedPreferences, challenge);
        // Cleared right after scheduling, so the stored name is empty again before the next
        // challenge.
        sharedPreferences.edit().putString("name_of_current_challenge","").apply();

        ScheduledChallengeStore scheduledChallengeStore = new ScheduledChallengeStore(this, AppUtils.getCurrentUserId(this));
        // Stored for the current user with the returned notification-store id, so the stored
        // schedule can be matched to its notifications.
        scheduledChallengeStore.insertChallenge(challenge.toScheduledChallenge(time,preparationId));

        // save to shared preferences
        String earliestDate = formatEarliestDate(new long[]{fructoseTime, lactoseTime, inulinTime, sorbitolTime});

        // The earliest date is computed from all four picked fields, not only the stored ones, and
        // is rewritten after each scheduled challenge.
        sharedPreferences.edit().putString("challenge that is scheduled the earliest", earliestDate).apply();
        sharedPreferences.edit().putBoolean("challenge has been scheduled", true).apply();
    }
    /**
     * Supplies the pager's pages. FragmentPagerAdapter tags each fragment
     * "android:switcher:<id>:<position>", which the delayed lookup in onCreate depends on.
     */
    public class ChallengePagerAdapter extends FragmentPagerAdapter {
        // Constructor
        public ChallengePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are numbered 1 to 3 for positions 0 to 2.
            return DiscoveryEndScreenFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Always three pages. On the 3-screen flow the third page is never reached, because
            // the final layout replaces the pager after page 1.
            return 3;
        }
    }
}
