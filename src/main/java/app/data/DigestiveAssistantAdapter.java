/*
 * Feeds the home screen's RecyclerView. Position 0 may hold one header: a live in-progress
 * challenge card, an assistant card chosen by cardType, or the plan timeline. Every later position
 * is a per-day card built from breath tests, meals, symptoms, notes, sleep, stress and period logs
 * over a date window. refreshDigestiveCards picks the header type from the activity's progress,
 * loads the last seven days and calls reloadData, which reloads answers and thresholds and bumps
 * dataVersion so daily holders rebind lazily. loadMoreCards widens the window backwards a week at
 * a time. Header content is set up once in onCreateViewHolder, so click handlers write preference
 * flags and mostly ask the activity to refresh rather than rebinding in place.
 */
package app.data;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.notification.NotificationScheduler;
import app.notification.ScheduledNotification;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.DailyCard;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.Note;
import com.prirovo.healthcare.DataTypes.Period;
import com.prirovo.healthcare.DataTypes.Photo;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.PlanState;
import com.prirovo.healthcare.DataTypes.ScheduledChallenge;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.DataTypes.SymptomLogEntry;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.DataTypes.UserReview;
import com.prirovo.healthcare.LogBreath6WPActivity;
import com.prirovo.healthcare.LogPoop6WPActivity;
import com.prirovo.healthcare.LogSleep6WPPart2Activity;
import com.prirovo.healthcare.LogStress6WPActivity;
import com.prirovo.healthcare.LogSymptom6WPActivity;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.MealLogActivity;
import com.prirovo.healthcare.PhotoLogging6WPActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.Reminders6WPActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.snackbar.Snackbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.squareup.picasso.Picasso;

import app.chart.AnalyticsLogger;
import app.chart.ChartBuilder;
import app.chart.IntercomClient;
import app.chart.NutritionCalculator;
import app.chart.ToastPresenter;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import app.ui2.ChallengesFragment;
import app.ui2.CircleTransformation;
import app.ui2.CropSquareTransformation;
import app.ui2.DailyCardViewHolder;
import app.ui2.ReminderTabFragment2;
import app.ui2.ReviewPrompter;
import app.ui2.RoundedTransform;
import app.ui2.WeeklyReportFragment;

import app.dialogs.FeedbackDialog;
import app.dialogs.SkipTutorialFragment;
import app.dialogs.ThresholdEditDialog;



/**
 * Position 0 is a header only when hasInProgressCard, isActive or showsTimeline holds, checked in
 * that order. Every adapter position after a header maps to dailyCards index position - 1; without
 * a header the two match.
 */
public class DigestiveAssistantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Every repository, preference read and navigation call in this adapter is built from this
     * activity, so it must be set before any card loading runs, as init does first.
     */
    public MainActivity activity;
    /**
     * Day cards for the loaded window; refreshDigestiveCards replaces the whole list, and
     * loadMoreCards appends older weeks to its end.
     */
    public List<DailyCard> dailyCards;

    /**
     * Keyed by food id -7 to -10. Each pair is (latest raw challenge result or -1, ratio the daily
     * cards draw). loadRatingThresholds rebuilds it on every reloadData call.
     */
    public LinkedHashMap<Integer, Pair<Float, Float>> thresholdScores;
    /**
     * Recent questionnaire answers, reloaded by reloadData; bindTimelineProgress reads question 15
     * from them as the daily meal target, and daily holders filter with them.
     */
    public List<Answer> answers;

    /**
     * Incremented by each reloadData. onBindViewHolder compares it with the holder's own copy, so
     * a holder rebinds bars, filters and the period button only once per data change.
     */
    public int dataVersion = 0;

    /**
     * User id passed to most repository queries and log writes; set once in init.
     */
    private int trackingId;
    /**
     * Kind of assistant card chosen by refreshDigestiveCards; -1 means no card.
     * onCreateViewHolder, onCardOkClick, onCardSecondaryClick and onCardDismissed all switch on
     * its current value.
     */
    private int cardType;
    /**
     * Plan stage from getSixWpSetStage; values 1 to 4 choose the first timeline dot image in
     * onCreateViewHolder, any other value shows an empty day.
     */
    private int progressStep;

    /**
     * True whenever cardType is not -1; it gives position 0 to the assistant card unless a
     * challenge is in progress.
     */
    private boolean isActive;

    /**
     * Countdown to the next breath test on the challenge header. A new holder cancels the previous
     * timer before starting its own, so only one ticks.
     */
    private CountDownTimer challengeTimer;

    /**
     * Set in the constructor after init has already run, so the first refresh builds cards before
     * this flag is known.
     */
    private boolean hasInProgressCard;
    /**
     * Session start and the time the next test is due, both read once in the constructor; the
     * countdown and onBindViewHolder measure from inProgressEndTime.
     */
    private long inProgressStartTime, inProgressEndTime;
    private int inProgressTestCount;
    /**
     * Whether a plan is active; gives position 0 to the timeline only when neither the challenge
     * nor an assistant card claims it.
     */
    private boolean showsTimeline;
    /**
     * Filled while the timeline holder is created and read again by bindScheduledChallenges when
     * the user collapses the challenge list.
     */
    private ArrayList<ScheduledChallenge> scheduledChallenges;
    /**
     * Set when the fact card shows the fourth button label; the next OK tap then dismisses the
     * card instead of advancing to another fact.
     */
    private boolean factShown = false;
    /**
     * Set when the shown fact is the final array entry, so OK dismisses instead of advancing past
     * the array.
     */
    private boolean isLastFact = false;

    /**
     * Meal found by loadBreakfastMeal in yesterday's morning window, offered for relogging. Null
     * switches the breakfast card to its 'log new' variant; it is only assigned when a meal is
     * found.
     */
    private MealLog pendingMeal;

    /**
     * Whether period controls are shown on day cards; refreshDigestiveCards recomputes it from
     * preferences.
     */
    public boolean trackPeriod = true;
    /**
     * Parallel lists filled by buildDailyCards: the day offset of each period's day and that
     * offset minus the period's duration. refreshDigestiveCards clears them, while loadMoreCards
     * only adds to them.
     */
    public ArrayList<Integer> periodStarts = new ArrayList<>();
    public ArrayList<Integer> periodOffsets = new ArrayList<>();

    /**
     * Latest symptom from the activity; the symptom card (type 11) is only built when it is
     * non-null.
     */
    private Symptom activeSymptom;
    /**
     * Creation time from preferences, -1 when missing; loadMoreCards stops paging at the start of
     * this day.
     */
    private long userCreatedOn;
    /**
     * Start of the oldest loaded day; each loadMoreCards page ends one millisecond before it and
     * then moves it back.
     */
    private long rangeStart;
    /**
     * Set once paging has been clamped to the user's creation day; exposed through
     * hasReachedEnd().
     */
    private boolean hasReachedEnd;

    //rating feedback card stuff
    final int[] ratingButtonIds = {R.id.cb_da_rating_1, R.id.cb_da_rating_2, R.id.cb_da_rating_3, R.id.cb_da_rating_4, R.id.cb_da_rating_5};
    /**
     * Chosen star count from 1 to 5, or -1 before any star is tapped; updateFeedbackView keeps the
     * submit button disabled while it is -1.
     */
    private int starRating = -1;
    /**
     * Current step of the rating card; only onCardOkClick advances it, and it is never reset in
     * this class.
     */
    private FeedbackState feedbackState = FeedbackState.STAR_RATING;
    /**
     * Added to the assistant card's view type (10 + changeCount). A new value stops the
     * RecyclerView from reusing a holder that was configured for an earlier card.
     */
    private int changeCount = 0;
    /**
     * Last score shown by a seek bar, from 0 to 10 in steps of 0.5; logSleep and logStress
     * overwrite it with the submitted score.
     */
    private float sliderValue = 5.0f;

    /**
     * Submit button label per star count, indexed by starRating - 1, so 5 stars reads the fifth
     * entry.
     */
    private final int[] ratingDescriptions = {
            R.string.feedback_1_star_description,
            R.string.feedback_2_star_description,
            R.string.feedback_3_star_description,
            R.string.feedback_4_star_description,
            R.string.feedback_5_star_description
    };

    // x-axis labels: weekday and date of the day the value stands for
    ValueFormatter dateFormatter = new ValueFormatter() {
        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            // Value 6 is today and 0 is six days ago: value 4 gives now minus 2 days. The weekday
            // and date are joined by a newline that ValueAxisRenderer splits into two rows.
            org.joda.time.base.AbstractDateTime day = org.joda.time.DateTime.now().minusDays(6 - (int) value);
            return day.toString("E") + "\n" + day.toString("MMM d");
        }
    };

    /**
     * Y-axis words for the poop average chart. Only indexes 1, 4 and 7 carry text, and values must
     * stay within 0 to 7, the array's bounds, which the 1 to 7 axis of that chart keeps.
     */
    ValueFormatter stressLabelFormatter = new ValueFormatter() {
        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            return (new String[]{"", "Hard", "", "", "Average", "", "", "Soft"})[(int) value];
        }
    };


    /**
     * Rating card steps: stars first, then a store prompt for 4 or 5 stars or a feedback dialog
     * for 1 to 3 stars, advanced in onCardOkClick.
     */
    enum FeedbackState {
        STAR_RATING,
        ASK_TO_RATE_ON_PLAYSTORE,
        ASK_FOR_FEEDBACK
    }



    /**
     * init loads cards and picks the card type before hasInProgressCard, the challenge times and
     * showsTimeline are assigned below, so those fields only affect item counts and view types
     * afterwards.
     */
    public DigestiveAssistantAdapter(MainActivity activity, int trackingId, boolean hasInProgressCard) {
        new LinkedHashMap<Integer, Long>() {{
            long appStart = 946684800000L; // Jan 1 2000 in epoch time
            put(R.id.cb_da_symptom_bloated, appStart);
            put(R.id.cb_da_symptom_abdominal_pain, appStart + 1);
            put(R.id.cb_da_symptom_diarrhea, appStart + 2);
            put(R.id.cb_da_symptom_constipation, appStart + 3);

            long pastStart = 915148800000L; // Jan 1 1999 in epoch time
            put(R.id.cb_da_symptom_none, pastStart);
        }};
        init(activity, trackingId);
        this.hasInProgressCard = hasInProgressCard;
        this.inProgressStartTime = activity.getSessionStartTime();
        this.inProgressEndTime = AppUtils.getChallengeEndTime(activity);
        activity.loadChallengeTests();
        this.inProgressTestCount = activity.getTestsRemaining();
        this.showsTimeline = activity.isPlanActive();
    }

    /**
     * Rebuild the thresholdScores from the latest challenge results and SharedPreferences.
     * When a preference already contains a value (user edited via dialog), keep that.
     */
    private void loadRatingThresholds() {
        // A fresh map each call, so thresholds of earlier calls never linger.
        thresholdScores = new LinkedHashMap<Integer, Pair<Float, Float>>();

        ChallengeResultStore store = new ChallengeResultStore(activity, activity.getUserId());
        // returns Map<food_id, score>
        LinkedHashMap<Integer, Float> foodResults = store.getFoodResults();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        // Ids run -7 down to -10 and are inserted in that order, so the map iterates inulin,
        // sorbitol, lactose, fructose, matching the preference keys in the switch below.
        for (int foodId = -7; foodId >= -10; foodId--) {

            // what the user may have saved in the “edit threshold” dialog
            float userRatio = -1;
            // A stored -1, the same as the default, counts as not customised.
            switch (foodId) {
                case -10: userRatio = sp.getFloat("threshold fructose",  -1f); break;
                case -9 : userRatio = sp.getFloat("threshold lactose",   -1f); break;
                case -8 : userRatio = sp.getFloat("threshold sorbitol",  -1f); break;
                case -7 : userRatio = sp.getFloat("threshold inulin",    -1f); break;
            }

            // latest raw result or ‑1 if none
            float rawScore = foodResults.containsKey(foodId)
                    ? foodResults.get(foodId)
                    : -1f;

            // pick the ratio value we’ll draw (convert if we’re forced to use the default)
            float ratioToDraw;
            // Example: no saved ratio and a latest result of 30 draws progressToRatio(30). With
            // neither, the seek bar's midpoint 50 is converted instead; a saved ratio of 0.5 is
            // drawn as 0.5 unchanged.
            if (userRatio != -1f) {
                // user already customised → use their saved ratio
                ratioToDraw = userRatio;
            } else if (rawScore != -1f) {
                // no custom ratio yet → convert latest result to ratio
                ratioToDraw = ThresholdEditDialog.progressToRatio(rawScore);
            } else {
                // no history, no custom ratio → use 50 as starting position on the seek‑bar
                ratioToDraw = ThresholdEditDialog.progressToRatio(50f);
            }

            // store the pair → (rawScore, ratioToDraw)
            thresholdScores.put(foodId, new Pair<>(rawScore, ratioToDraw));
        }
    }

    /**
     * Loads seven days: from the start of the day six days back through now. It records that start
     * in rangeStart so loadMoreCards continues from it.
     */
    private List<DailyCard> loadCards(int trackingId) {
        long endTime = System.currentTimeMillis();
        rangeStart = AppUtils.dayStart(-6);
        return buildDailyCards(trackingId, rangeStart, endTime);
    }

    /**
     * Builds one card per day key of the breath-score map, in reverse of that map's order. Each
     * day's meals, symptoms, notes, stress and period are looked up by the same Date key. Only
     * cards that pass activity.cardFilter are kept, so the list can be shorter than the range; as
     * a side effect periodStarts and periodOffsets grow.
     */
    private List<DailyCard> buildDailyCards (int trackingId, long sinceTime, long untilTime) {
        // Sleep is queried from one day earlier because each card shows the score stored for the
        // previous day; see dateMinusOne below.
        long sinceTimeForSleep = AppUtils.addDays(sinceTime, -1);

        BreathTestRepository testRepo = new BreathTestRepository(activity);
        LinkedHashMap<Date, LinkedHashMap<Float, Pair<Long, Float>>> scores = testRepo.groupScoresByDay(trackingId, sinceTime, untilTime);

        MealDatabase mealRepo = new MealDatabase(activity);
        LinkedHashMap<Date, LinkedHashMap<Float, NutritionCalculator.NutritionTotals>> meals = mealRepo.groupLogsByDay(trackingId, sinceTime, untilTime);

        SymptomDao symptomRepo = new SymptomDao(activity);
        LinkedHashMap<Date, LinkedHashMap<Float, Symptom>> symptoms = buildSymptomTimeline(symptomRepo, trackingId, sinceTime, untilTime);

        NotesAdapter notes = new NotesAdapter(activity);
        LinkedHashMap<Date, List<Note>> notesByDay = notes.groupNotesByDay(trackingId, sinceTime, untilTime);

        SleepScoreAdapter sleepAdapter = new SleepScoreAdapter(activity);
        LinkedHashMap<Date, Float> sleepScores = sleepAdapter.getScoreHistory(trackingId, sinceTimeForSleep, untilTime);

        StressScoreAdapter stressAdapter = new StressScoreAdapter(activity);
        LinkedHashMap<Date, Float> stressScores = stressAdapter.getScoresByRange(trackingId, sinceTime , untilTime);

        PeriodLogAdapter periodLoader = new PeriodLogAdapter(activity);
        List<Period> periodList = periodLoader.getPeriodsInRange(trackingId, sinceTime , untilTime);

        List<DailyCard> cards = new ArrayList<>();
        // Days come only from the breath-score map's keys, so a day absent from that map gets no
        // card even if other logs exist for it.
        List<Date> dates = new ArrayList(scores.keySet());
        Collections.reverse(dates);

        // Uses the default locale, so weekday and month names follow the device language except
        // for 'Today' and 'Yesterday'.
        Format formatter = new SimpleDateFormat("EEE MMM d");
        // Compared by exact millisecond equality with the Date keys, so the keys must be day
        // starts as AppUtils.dayStart produces them.
        long day0 = AppUtils.dayStart(0);
        long day1 = AppUtils.dayStart(-1);

        org.joda.time.DateTime today = org.joda.time.DateTime.now();
        for (Date date : dates) {
            String cardTitle = formatter.format(date);
            if (date.getTime() == day0) {
                cardTitle = "Today";
            } else if (date.getTime() == day1) {
                cardTitle = "Yesterday";
            }
            // Whole days from the card's date to today: 0 for today, 1 for yesterday, 6 for the
            // oldest day of the first page.
            int dayOffset = org.joda.time.Days.daysBetween(new org.joda.time.DateTime(date).toLocalDate(), today.toLocalDate()).getDays();

            float sleepScore = -1;
            // The card for a Tuesday shows the sleep score stored under Monday's date; -1 stays
            // when none exists.
            Date dateMinusOne = AppUtils.shiftDate(date, -1);
            if(sleepScores.containsKey(dateMinusOne)) {
                sleepScore = sleepScores.get(dateMinusOne);
            }
            // -1 marks a missing score; onBindViewHolder and bindTimelineProgress test for exactly
            // that value.
            float stressScore = -1;
            if(stressScores.containsKey(date)) {
                stressScore = stressScores.get(date);
            }
            int duration = -1;
            // A placeholder period with duration -1 is used when no period pertains to this day,
            // so card.period is never null.
            Period period=new Period(-1,-1,-1,duration);
            // Each period pertaining to this date records its offsets; a 5-day period on a card 8
            // days back adds 8 to periodStarts and 3 to periodOffsets. If several match, the card
            // keeps the last one but all are recorded.
            for (int i = 0; i< periodList.size(); i++)
            {
                Date p_date= new Date(periodList.get(i).pertains_to);
                if (p_date.equals(date)) {
                    period=periodList.get(i);
                    duration = periodList.get(i).duration;
                    periodStarts.add(dayOffset);
                    periodOffsets.add(dayOffset - duration);
                }
            }
            // A separate query per card counts that day's entries, from this date's start to
            // exactly one day later.
            long poopLogsStartTime = AppUtils.startOfDay(date.getTime());
            int poopLogsCount = symptomRepo.getScoresByDay(trackingId, poopLogsStartTime, poopLogsStartTime + DateUtils.DAY_IN_MILLIS).size();

            DailyCard card = new DailyCard(
                cardTitle,
                dayOffset,
                scores.get(date),
                meals.get(date),
                symptoms.get(date),
                notesByDay.get(date),
                sleepScore,
                stressScore,
                period,
                poopLogsCount
            );
            // The filter sees the day's start time and the finished card; rejected days are simply
            // skipped.
            if (activity.cardFilter.getFilterResult(date.getTime(), card)) {
                cards.add(card);
            }
        }

        return cards;
    }

    /**
     * Splits the symptom log map into one map per day from sinceTime through untilTime, keyed by
     * minute of day. It walks the times with a single index, so it relies on the map iterating in
     * ascending time order. Every day in range gets an entry, even an empty one.
     */
    private LinkedHashMap<Date, LinkedHashMap<Float, Symptom>> buildSymptomTimeline(SymptomDao symptomRepo, int trackingId, long sinceTime, long untilTime) {
        LinkedHashMap<Long, Symptom> logs = symptomRepo.getSymptomsMap(trackingId, sinceTime, untilTime, false);
        LinkedHashMap<Date, LinkedHashMap<Float, Symptom>> timeline = new LinkedHashMap<>();
        List<Long> times = new ArrayList<>(logs.keySet());
        List<Symptom> loggedSymptoms = new ArrayList<>(logs.values());
        long dayStart = sinceTime;
        long nextDay = AppUtils.addDays(sinceTime, 1);
        int index = 0;
        while (dayStart <= untilTime) {
            LinkedHashMap<Float, Symptom> daySymptoms = new LinkedHashMap<>();
            // Takes logs until one reaches the next day's start; the index carries over, so each
            // log lands in exactly one day.
            for (; index < times.size() && times.get(index) < nextDay; index++) {
                Symptom symptom = new Symptom(loggedSymptoms.get(index).label, loggedSymptoms.get(index).value);
                float minute = AppUtils.minuteOfDay(times.get(index));
                // shift colliding keys so that every log keeps its own entry
                while (daySymptoms.containsKey(minute)) {
                    // Three logs at minute 600 become keys 600, about 600.1 and about 600.2.
                    minute = (float) (minute + 0.1);
                }
                daySymptoms.put(minute, symptom);
            }
            // Keyed by the running day start, so sinceTime must itself be a day start for these
            // keys to match the other maps' Date keys.
            timeline.put(new Date(dayStart), daySymptoms);
            long following = AppUtils.addDays(nextDay, 1);
            dayStart = nextDay;
            nextDay = following;
        }
        return timeline;
    }

    /**
     * The creation time is read before refreshDigestiveCards, because the loadMoreCards that
     * refresh can schedule compares against it.
     */
    private void init(MainActivity activity, int trackingId) {
        this.activity = activity;
        this.trackingId = trackingId;
        userCreatedOn = getUserCreatedOn();
        refreshDigestiveCards();
    }

    /**
     * Load cards from local db that are earlier than rangeStart.
     * @return Number of cards found and loaded
     */
    public int loadMoreCards () {
        // The new page ends one millisecond before the oldest loaded day and starts seven days
        // earlier: a window starting at day -6 now asks for days -13 to -7.
        long n1 = rangeStart - 1;
        long n2 = AppUtils.addDays(rangeStart, -7);
        // Clamped to the start of the creation day, and marks the end so the next empty page does
        // not recurse.
        if (n2 <= userCreatedOn) {
            n2 = AppUtils.startOfDay(userCreatedOn);
            hasReachedEnd = true;
        }
        // Stored as a day start so the following page again ends just before a midnight boundary.
        rangeStart = AppUtils.startOfDay(n2);
        List<DailyCard> moreCards = buildDailyCards(trackingId, n2, n1);
        int numFound = moreCards.size();

        // Older days go to the end, after the newest-first cards already loaded.
        dailyCards.addAll(moreCards);
        // An empty page recurses one more week back, so several empty weeks are skipped in one
        // call; the returned count is the count of the call that finally notified.
        if (numFound == 0 && !hasReachedEnd) {
            return loadMoreCards();
        } else {
            // The appended cards are always the last numFound adapter positions, whether or not a
            // header holds position 0, since getItemCount includes it.
            notifyItemRangeInserted(getItemCount() - numFound, numFound);
        }

        return numFound;
    }

    /**
     * Recomputes the header card type, plan stage and recent symptom, then reloads the seven-day
     * cards and period lists, and reloadData notifies the whole list. User progress 1 and 7 give
     * no card, 4 the sleep card 3, 10 the poop average card 12, and any other value the activity's
     * next tip id.
     */
    public void refreshDigestiveCards () {
        int oldType = cardType;

        int step = activity.getUserProgress();
        if (step == 1) {
            cardType = -1;
        } else if(step == 4) {
            cardType = 3;
        } else if (step == 7) {
            cardType = -1;
        } else if(step == 10){
            cardType = 12;
        } else {
            cardType = activity.getNextDigestiveTipId();
        }

        //Used for changing timeline images
        progressStep = activity.getSixWpSetStage();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        PlanDataStore planDataStore = new PlanDataStore(activity);
        planDataStore.updatePlanActiveFlag();

        activeSymptom = activity.getRecentSymptom();

        // A changed type must change the view type too, so the header gets a new holder configured
        // for it.
        if (oldType != cardType) {
            changeCount++;
        }
        isActive = cardType != -1;
        // Stored under a preference key, so the flag is available without the adapter.
        preferences.edit().putBoolean("Digestive assistant is active or not", isActive).apply();

        // Cleared before loadCards because buildDailyCards only appends to them.
        periodStarts.clear();
        periodOffsets.clear();

        dailyCards = new ArrayList<>(loadCards(trackingId));
        // The default comes from AppUtils.defaultTrackPeriod combined with an organization-name
        // check; a stored preference overrides both.
        trackPeriod = preferences.getBoolean("track period", AppUtils.defaultTrackPeriod(activity) && !AppUtils.getOrganizationName().equals("Johns Hopkins Medicine"));

        // Runs after dailyCards is replaced, so the notify that reloadData sends covers the new
        // list.
        reloadData();

        // Too few cards: show the loader and load older cards on the next dispatch cycle.
        if (dailyCards.size() < 2) {
            // homeFragment and its dailyFragment may not exist yet, so both are null-checked
            // before the loader is shown or hidden.
            if (activity.homeFragment != null && activity.homeFragment.dailyFragment != null) {
                activity.homeFragment.dailyFragment.setLoading(true);
            }
            new Handler().post(() -> {
                hideEmptyLoader();
            });
        } else {
            if (activity.homeFragment != null && activity.homeFragment.dailyFragment != null) {
                activity.homeFragment.dailyFragment.setLoading(false);
            }
        }
    }

    /**
     * Loads one page with loadMoreCards, which itself recurses over empty weeks, then hides the
     * loader whatever was found.
     */
    private void hideEmptyLoader () {
        loadMoreCards();
        if (activity.homeFragment != null && activity.homeFragment.dailyFragment != null) {
            activity.homeFragment.dailyFragment.setLoading(false);
        }
    }

    /**
     * Takes an adapter position, not a dailyCards index; callers add 1 when a header holds
     * position 0.
     */
    public void notifyCardChanged(int cardIndex) {
        notifyItemChanged(cardIndex);
    }

    /**
     * Answers and thresholds are rebuilt first, then dataVersion is bumped, so every daily holder
     * rebinds bars and filters against the new data on its next bind.
     */
    public void reloadData () {
        AnswerRepository answerRepo = new AnswerRepository(activity);
        answers = answerRepo.getRecentAnswers(activity.getUserId());
        loadRatingThresholds();

        dataVersion++;
        notifyDataSetChanged();
    }

    /**
     * Views of the plan timeline header: seven day dots with a moving day label, four per-food
     * result rows with dates, and a collapsible next-up section.
     */
    public static class TimelineHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView icon;
        public TextView dayNumber;
        public ImageView position1;
        public ImageView position2;
        public ImageView position3;
        public ImageView position4;
        public ImageView position5;
        public ImageView position6; //dots
        public ImageView position7;
        public RelativeLayout timelineLayout;
        public LinearLayout scheduleChallenges;

        //Next -up fields
        public EditText fructoseDate; //dotted line
        public EditText lactoseDate; //dotted line
        public EditText inulinDate; //dotted line
        public EditText sorbitolDate; //dotted line
        public EditText nextChallengeDate; // next challenge date
        public ImageView fructoseIcon; //colorsdots
        public ImageView lactoseIcon; //colorsdots
        public ImageView inulinIcon; //colorsdots
        public ImageView sorbitolIcon; //colorsdots
        public ImageView nextIcon; //colorsdots


        public LinearLayout fructoseLayout;
        public LinearLayout lactoseLayout;
        public LinearLayout inulinLayout;
        public LinearLayout sorbitolLayout;

        public TextView hideButton;
        public TextView showMoreButton;
        public RelativeLayout discoveryCollapsed;
        public TextView nextUpChallenge;
        public TextView nextTutorialButton;

        public TimelineHolder(View view) {
            super(view);

            title = view.findViewById(R.id.timeline_title);
            icon = view.findViewById(R.id.timeline_icon);

            //timeline
            dayNumber = view.findViewById(R.id.timeline_day_number);
            position1 = view.findViewById(R.id.timeline_position_1);
            position2 = view.findViewById(R.id.timeline_position_2);
            position3 = view.findViewById(R.id.timeline_position_3);
            position4 = view.findViewById(R.id.timeline_position_4);
            position5 = view.findViewById(R.id.timeline_position_5);
            position6 = view.findViewById(R.id.timeline_position_6);
            position7 = view.findViewById(R.id.timeline_position_7);
            LinearLayout timelineContainer = view.findViewById(R.id.timeline_container);
            timelineLayout = view.findViewById(R.id.timeline_layout);
            scheduleChallenges = view.findViewById(R.id.da_schedule_challenges);

            HorizontalScrollView horizontalScrollView = view.findViewById(R.id.horizontalscroll); //for scroll

            //scheduled challenge
            fructoseDate = view.findViewById(R.id.fructose_date);
            lactoseDate = view.findViewById(R.id.lactose_date);
            inulinDate = view.findViewById(R.id.inulin_date);
            sorbitolDate = view.findViewById(R.id.sorbitol_date);

            fructoseIcon = view.findViewById(R.id.icon_fructose);
            lactoseIcon = view.findViewById(R.id.icon_lactose);
            inulinIcon = view.findViewById(R.id.icon_inulin);
            sorbitolIcon = view.findViewById(R.id.icon_sorbitol);


            fructoseLayout = view.findViewById(R.id.schedule_challenge_fructose);
            lactoseLayout = view.findViewById(R.id.schedule_challenge_lactose);
            inulinLayout = view.findViewById(R.id.schedule_challenge_inulin);
            sorbitolLayout = view.findViewById(R.id.schedule_challenge_sorbitol);

            hideButton = view.findViewById(R.id.hide_button);
            showMoreButton = view.findViewById(R.id.show_more_button);
            discoveryCollapsed = view.findViewById(R.id.discovery_collapsed);
            nextUpChallenge = view.findViewById(R.id.nextup_challenge);
            nextChallengeDate = view.findViewById(R.id.schedule_challenge_next);
            nextIcon = view.findViewById(R.id.icon_next);

            nextTutorialButton = view.findViewById(R.id.next_tutorial_button);
        }
    }

    /**
     * Views of the in-progress challenge header; arrowResId records the state that
     * toggleChallengeCard reads to decide which way to switch.
     */
    public static class ChallengeHolder extends RecyclerView.ViewHolder {
        public TextView startTime; // start time
        public TextView startTimeText; // 'start time text'
        public TextView testsRemaining; // # tests left
        public TextView testsRemainingText; // 'tests remaining text'
        public TextView nextTestTimeLeft; // time until next test
        public TextView nextTestText; // 'next test in' text
        public ImageButton arrowButton; // arrow button
        public int arrowResId;
        public LinearLayout timerContainer; // arrow + content
        public LinearLayout stopTestLayout; //stop test

        public Button startNextTestButton;
        public TextView label; // 'food challenge in progress'
        public RelativeLayout layout;

        public ChallengeHolder(View view) {
            super(view);

            layout = view.findViewById(R.id.food_challenge_in_progress_layout);
            startTime = view.findViewById(R.id.start_time); 		    				// start time
            startTimeText = view.findViewById(R.id.start_time_text);							// start time text
            testsRemaining = view.findViewById(R.id.tests_remaining);		    				// # tests left
            testsRemainingText = view.findViewById(R.id.tests_remaining_text);					// tests remaining text
            nextTestTimeLeft = view.findViewById(R.id.next_test_time_left);	    				// next test in
            nextTestText = view.findViewById(R.id.next_test_text); 							// next test text
            arrowButton = view.findViewById(R.id.ib_arrow); 								// arrow button
            timerContainer = view.findViewById(R.id.rl_timer_and_test); 						// timer + test container
            // Starts expanded; toggleChallengeCard flips this value along with the drawable.
            arrowResId = R.drawable.ic_arrow_up;

            startNextTestButton = (Button) view.findViewById(R.id.btn_start_next_test); 						// start next test button
            label = view.findViewById(R.id.food_challenge_in_progress_label); 		// 'food challenge in progress' label
            stopTestLayout = view.findViewById(R.id.ll_stop_test);                            //stop test
        }
    }

    /**
     * Shell shared by all assistant cards; a type-specific layout is inflated into
     * placeholderContainer when the holder is created, and its views are kept in views.
     */
    public static class DigestiveCardHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public TextView titleText;
        public Button submitButton; // main button
        public ImageView icon;
        public ImageView dismissButton;
        public TextView bottomButton; // bottom button
        public LinearLayout placeholderContainer; // placeholder container
        public LinearLayout cardLayout; // card content

        public CardViews views;

        public DigestiveCardHolder (View view) {
            super(view);

            views = new CardViews();

            card = view.findViewById(R.id.digestive_assistant_card);               // initial CardView
            titleText = view.findViewById(R.id.digestive_assistant_title);              // card title
            submitButton = view.findViewById(R.id.digestive_assistant_submit_button);      // main button
            icon = view.findViewById(R.id.digestive_assistant_icon);               // icon
            dismissButton = view.findViewById(R.id.digestive_assistant_dismiss_button);     // dismiss button
            bottomButton = view.findViewById(R.id.tv_button_bottom);                       // bottom button textview (clickable)
            placeholderContainer = view.findViewById(R.id.digestive_assistant_placeholder_container); // placeholder container
            cardLayout = view.findViewById(R.id.digestive_assistant_card_layout);
        }

        /**
         * Slots for the views of whichever inner layout was inflated; only the group matching the
         * card type gets set, and the others stay null.
         */
        public class CardViews {
            // Seek bar view
            public SeekBar seekBar;
            public TextView logMinText;
            public TextView logMaxText;
            public TextView majorIndicator;
            public TextView minorIndicator;

            // Breakfast view
            public TextView breakfastLabel;
            public TextView breakfastTime;

            // Challenge preparation view
            public TextView recipeOne;
            public TextView recipeTwo;
            public TextView recipeMore;

            public LineChart lineChart;
            public BarChart barChart;

            // Rating view
            public TextView ratingText;
            public LinearLayout ratingStarContainer;
            public CheckBox[] ratingBoxes;

            // Blog view
            public TextView blogPrompt;
            public TextView blogTitle;
            public TextView blogDescription;
            public ImageView blogImage;

            // Quick log view
            public TextView quickLogTitle;
            public ImageView quickLogImage;
            public ImageView weeklyReportIcon;
            public ImageView quickLogButton;
            public RelativeLayout quickLogContainer;

            // Fact view
            public TextView factMainText;
            public LinearLayout seeMoreContainer;
            public TextView seeMoreText;
            public ImageButton factArrow;
            public LinearLayout extraFactContainer;
            public TextView extraFactText;
        }
    }

    /**
     * All per-type setup happens here rather than in onBindViewHolder, so a header reflects the
     * adapter's state when its holder is built. Type 1 is the challenge header with a live
     * countdown, types 10 and up the assistant card chosen by cardType, type 8 the plan timeline,
     * and anything else a daily card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Enabled before inflating so vector drawables referenced from these layouts can load
        // through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        RecyclerView.ViewHolder holder;
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_in_progress_card, parent, false);
            final ChallengeHolder challengeHolder = new ChallengeHolder(view);
            holder = challengeHolder;
            /**
             * Save top and bottom vertical margins for different arrow views
             * */
            final RelativeLayout.LayoutParams upLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(40, view.getContext()));
            final RelativeLayout.LayoutParams downLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(40, view.getContext()));
            upLayoutParam.setMargins(dpToPx(12, view.getContext()), dpToPx(80, view.getContext()), dpToPx(12, view.getContext()), dpToPx(10, view.getContext()));
            downLayoutParam.setMargins(dpToPx(12, view.getContext()), dpToPx(146, view.getContext()), dpToPx(12, view.getContext()), dpToPx(10, view.getContext()));
            // go to challenge
            challengeHolder.layout.setOnClickListener(v -> onChallengeCardClick(challengeHolder, view, v));
            // exit challenge
            challengeHolder.layout.setOnLongClickListener(v -> onChallengeLongClick(context, v));
			// Tapping the stop-test row opens the same exit dialog as a long press on the card.
			challengeHolder.stopTestLayout.setOnClickListener(v -> onChallengeTextClick(context, v));

            // set timer
            long millisLeft = inProgressEndTime - System.currentTimeMillis();
            // Hidden until the countdown finishes; onFinish reveals it.
            challengeHolder.startNextTestButton.setVisibility(View.GONE);
            // start next test button
            if (challengeTimer != null) {
                // Stops the old countdown so it no longer writes into a previous holder.
                challengeTimer.cancel();
            }
            // Ticks once per second. A negative millisLeft, meaning the test is already due, makes
            // CountDownTimer call onFinish at once.
            challengeTimer = new CountDownTimer(millisLeft, 1000) {
                @Override
                public void onFinish() {
                    // When time is up the countdown labels give way to the start-test button.
                    challengeHolder.nextTestText.setVisibility(View.GONE);
                    challengeHolder.nextTestTimeLeft.setVisibility(View.GONE);
                    challengeHolder.startNextTestButton.setVisibility(View.VISIBLE);
                    challengeHolder.startNextTestButton.setOnClickListener(v2 -> {
                        AnalyticsLogger.logEvent("pressed_take_breath_test_from_challenge_in_progress_card");
                        // A stored restart flag routes the tap to restarting the challenge instead
                        // of starting a normal breath test.
                        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("restart challenge", false)) {
                            AnalyticsLogger.logEvent("high_baseline_retake_waited");
                            activity.restartChallenge();
                        } else {
                            AppUtils.startBreathTest(activity);
                        }
                    });
                    // Vibrate for 500 milliseconds
                    Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(500);
                    Toast.makeText(activity, R.string.challenge_in_progress_time_for_next_test, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Shown as minutes and seconds, for example '4m 59s'.
                    challengeHolder.nextTestTimeLeft.setText(formatDuration(millisUntilFinished));
                }
            }.start();
        } else if (viewType >= 10) { // card
            // Built per card type; a changeCount bump gives a new view type, so a fresh holder is
            // inflated rather than a stale one reused.
            View view = inflater.inflate(R.layout.item_digestive_assistant_card, parent, false);
            DigestiveCardHolder itemHolder = new DigestiveCardHolder(view);
            holder = itemHolder;

            // Only the matching binder runs. Type 11 without a recent symptom, and types with no
            // branch here, keep the shell's inflated defaults.
            if (cardType == 3 || cardType == 4) {
                bindSleepSeekBarCard(itemHolder);
            } else if (cardType == 5) {
                bindBreakfastCard(itemHolder);
            } else if (cardType == 1) {
                bindMealCard(itemHolder);
            } else if (cardType == 6 || cardType == 7) {
                bindLineChartCard(itemHolder);
            } else if (cardType == 12) {
                bindLineChartCard(itemHolder);
            } else if (cardType == 8) {
                bindBarChartCard(itemHolder);
            } else if (cardType == 9) {
                bindChallengePrepCard(itemHolder, context);
            } else if (cardType == 10) {
                bindRatingCard(itemHolder);
            } else if (cardType == 11 && activeSymptom != null) {
                bindSymptomSeekBarCard(itemHolder);
            } else if (cardType == 13 || cardType == 14 || cardType == 15) {
                bindSleepBlogCard(itemHolder);
            } else if (cardType == 16) {
                bindFactCard(itemHolder);
            } else if (cardType == 17) {
                bindQuestionnaireCard(itemHolder);
            } else if (cardType == 18) {
                bindQuickLogCard(itemHolder);
            } else if (cardType == 19) {
                bindWeeklyReportCard(itemHolder);
            }


            // Only labels analytics events; types without a name here, such as 19, are reported as
            // 'unknown'.
            final String cardName;
            if (cardType == -1) cardName = "Inactive";
            else if (cardType == 1) cardName = "High Score Meal";
            else if (cardType == 3) cardName = "Sleep";
            else if (cardType == 4) cardName = "Stress";
            else if (cardType == 5) cardName = "Breakfast";
            else if (cardType == 6) cardName = "Sleep Trend";
            else if (cardType == 7) cardName = "Stress Trend";
            else if (cardType == 8) cardName = "Breath AMM";
            else if (cardType == 9) cardName = "Challenge Preparation";
            else if (cardType == 10) cardName = "Rating";
            else if (cardType == 11) cardName = "Symptom Score";
            else if (cardType == 12) cardName = "Poop Daily Average";
            else if (cardType == 13) cardName = "Sleep Blog";
            else if (cardType == 14) cardName = "Stress Blog";
            else if (cardType == 15) cardName = "Tracking Sleep Blog";
            else if (cardType == 16) cardName = "Fact Card";
            else if (cardType == 17) cardName = "Partner Questionnaire";
            else if (cardType == 18) cardName = "QuickLog";
            else cardName = "unknown";
            // The same label goes to two event sinks: a map for the event client and a Bundle for
            // AnalyticsLogger.
            final HashMap<String, Object> map = new HashMap<>();
            map.put("Digestive Assistant Type", cardName);

            Bundle bundle = new Bundle();
            bundle.putString("digestive_assistant_type", cardName);
            // The handlers read cardType when tapped, not when the holder was created.
            itemHolder.submitButton.setOnClickListener(v -> onCardOkClick(context, itemHolder, map, cardName, bundle, v));
            itemHolder.bottomButton.setOnClickListener(v -> onCardSecondaryClick(map, bundle, v));
            itemHolder.dismissButton.setOnClickListener(v -> onCardDismissClick(map, cardName, v));
        } else if (viewType == 8) {

            // Plan data is read once here; the timeline is not rebound later.
            PlanDataStore planDataStore = new PlanDataStore(activity);

            List<PlanProgress> allProgress = planDataStore.getAllProgress();

            // check if there is a plan state that's active
            PlanState stateToCheck = planDataStore.getStateByStartedOn(allProgress.get(0).started_on);
            // A plan is active only when a state exists for that start and it is neither completed
            // nor paused.
            boolean hasActivePlan = true;
            if (stateToCheck == null || stateToCheck.is_completed || stateToCheck.is_paused) {
                hasActivePlan = false;
            }

            View itemView = inflater.inflate(R.layout.item_timeline_6wp, parent, false);
            TimelineHolder itemHolder = new TimelineHolder(itemView);

            // Progress may advance by a day before drawing; it mutates the same object that
            // bindTimelineProgress reads below, so the timeline shows the new count.
            if (allProgress.size() > 0 && hasActivePlan) {
                PlanProgress progress = allProgress.get(0);
                this.maybeBumpProgress(progress, planDataStore);
            }

            // Screens narrower than 1080 px shrink the timeline to 90 % in both directions.
            if (activity.getScreenWidth() < 1080) {
                itemHolder.timelineLayout.setScaleX(0.9f);
                itemHolder.timelineLayout.setScaleY(0.9f);
            }

            // Stages 1 to 3 show a partly filled first day and 4 a complete one;
            // bindTimelineProgress may overwrite these dots afterwards.
            if(progressStep == 1) {
                setImageRes(itemHolder.position1, R.drawable.ic_6wp_25_day);
            } else if(progressStep == 2) {
                setImageRes(itemHolder.position1, R.drawable.ic_6wp_50_day);
            } else if(progressStep == 3) {
                setImageRes(itemHolder.position1, R.drawable.ic_6wp_75_day);
            } else if(progressStep == 4) {
                setCompleteDayDot(itemHolder);
            } else{
                setFirstDayDot(itemHolder, R.drawable.ic_6wp_empty_day);
            }

            //scheduled challenge dates
            int ChallengeUserId = AppUtils.getUserId(activity);
            ScheduledChallengeStore challengeStore = new ScheduledChallengeStore(activity, ChallengeUserId);
            // Kept in the field so onShowMoreClick can rebuild the next-up row later.
            scheduledChallenges = challengeStore.getChallenges(ChallengeUserId);

            // Dates are painted only when challenges exist; bindScheduledDayColors then skips
            // those scheduled before now.
            if (scheduledChallenges.size()!=0){
                bindScheduledDayColors(itemHolder);
            }
            // Result rows read the latest raw results directly, not the threshold pairs.
            ChallengeResultStore foodItems = new ChallengeResultStore(activity, activity.getUserId());
            LinkedHashMap<Integer, Float> foodItemss =  foodItems.getFoodResults();
            bindThresholdRows(foodItemss, itemHolder);


            // All five date fields open the challenges screen, added to the back stack.
            View.OnClickListener toChallengesFragment = new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    activity.displayFragment(new ChallengesFragment(), "ChallengeTabFragment", true);
                }
            };
            itemHolder.fructoseDate.setOnClickListener(toChallengesFragment);
            itemHolder.lactoseDate.setOnClickListener(toChallengesFragment);
            itemHolder.inulinDate.setOnClickListener(toChallengesFragment);
            itemHolder.sorbitolDate.setOnClickListener(toChallengesFragment);
            itemHolder.nextChallengeDate.setOnClickListener(toChallengesFragment);

            // hideButton collapses the challenge list into the next-up summary; showMoreButton
            // restores the list.
            itemHolder.hideButton.setOnClickListener(v -> onShowMoreClick(itemHolder, v));
            itemHolder.showMoreButton.setOnClickListener(v -> hideDetails(itemHolder, v));

            // Draws progress only for an active plan with at least one progress entry.
            if (allProgress.size() > 0 && hasActivePlan) {
                PlanProgress progress = allProgress.get(0);
                bindTimelineProgress(progress, itemHolder);
            }
            holder = itemHolder;
        } else { // regular card
            // Built against the answers, thresholds and period flag of this moment; later changes
            // reach it through the dataVersion check in onBindViewHolder.
            View view = inflater.inflate(R.layout.item_daily_card, parent, false);
            DailyCardViewHolder itemHolder = new DailyCardViewHolder(view);
            itemHolder.bind(activity, answers, thresholdScores, trackPeriod);
            LinearLayout logMealPart2Container;
            logMealPart2Container = view.findViewById(R.id.log_meal_part_2);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // The walkthrough overlay appears only when stored user progress is 7 and the
            // walkthrough step is 22; animateBreakfastPrompt later moves both values on so it
            // stops showing.
            if(preferences.getInt("User progress",-1)==7 && preferences.getInt("6wp walkthrough steps", 0)==22){
                logMealPart2Container.setVisibility(View.VISIBLE);

                final FrameLayout headerFrame = view.findViewById(R.id.log_meal_part_2_header);
                final FrameLayout bodyFrame = view.findViewById(R.id.log_meal_part_2_body);
                final FrameLayout footerFrame = view.findViewById(R.id.log_meal_part_2_footer);


                final TextView text_ = view.findViewById(R.id.log_meal_part_2_text);
                final ImageView arrow_ = view.findViewById(R.id.log_meal_part_2_arrow);

                final TextView text__ = view.findViewById(R.id.log_meal_part_2_text2);
                final ImageView arrow__ = view.findViewById(R.id.log_meal_part_2_arrow2);

                final TextView skipTut = view.findViewById(R.id.skip_tutorial_part_2);
                skipTut.setOnClickListener(v -> onSkipTutorial(preferences, v));

                // Measured unconstrained (0 is an UNSPECIFIED MeasureSpec) so heights are known
                // before layout.
                itemHolder.titleView.measure(0, 0);
                itemHolder.breathTitleBox.measure(0, 0);
                itemHolder.contentBox.measure(0, 0);


                // The header frame covers the title and breath title plus 18 dp; the body covers a
                // fixed 150 dp plus 13 dp.
                int headerFrameHeight = itemHolder.titleView.getMeasuredHeight() + itemHolder.breathTitleBox.getMeasuredHeight();

                headerFrame.getLayoutParams().height = headerFrameHeight + dpToPixels(context, 18);
                bodyFrame.getLayoutParams().height = dpToPixels(context, 150) + dpToPixels(context, 13);

                // A click listener makes the header frame consume taps, so they do not reach the
                // card below.
                headerFrame.setOnClickListener(v -> noOpClick(v));

                // Starts the prompt chain: showMealTextPrompt, then arrow taps lead through
                // bindLogMealPrompt, setupMealPrompt and animateBreakfastPrompt. 150 and 18 travel
                // along as dp margins and the measured header height as extra pixels.
                footerFrame.setOnClickListener(v -> showMealTextPrompt(this, text_, arrow_, itemHolder, headerFrame, context, 150, 18, headerFrameHeight, bodyFrame, text__, arrow__, preferences, logMealPart2Container, v));
            } else{
                logMealPart2Container.setVisibility(View.GONE);
            }

            holder = itemHolder;
        }

        return holder;
    }

    /**
     * Binds only the challenge header (type 1) and day cards (type 2); the assistant card and
     * timeline keep what onCreateViewHolder set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Start time is formatted in the device's 12- or 24-hour style.
        if (holder.getItemViewType() == 1) { // in progress
            ChallengeHolder challengeHolder = (ChallengeHolder) holder;
            if (DateFormat.is24HourFormat(activity.getApplicationContext())) {
                challengeHolder.startTime.setText(AppUtils.formatTime24(inProgressStartTime));
            } else {
                challengeHolder.startTime.setText(AppUtils.formatTime12(inProgressStartTime));
            }

            // Singular string only for exactly one test.
            if (inProgressTestCount == 1) {
                challengeHolder.testsRemaining.setText(inProgressTestCount + " " + activity.getString(R.string.in_progress_test));
            } else {
                challengeHolder.testsRemaining.setText(inProgressTestCount + " " + activity.getString(R.string.in_progress_tests));
            }

            // set next test in text
            long millisLeft = inProgressEndTime - System.currentTimeMillis();
            // A due test hides the countdown labels; the running timer's onFinish takes care of
            // the button.
            if (millisLeft < 0) {
                challengeHolder.nextTestText.setVisibility(View.GONE);
                challengeHolder.nextTestTimeLeft.setVisibility(View.GONE);
            } else {
                challengeHolder.nextTestTimeLeft.setText(formatDuration(inProgressEndTime - System.currentTimeMillis()));
                challengeHolder.startNextTestButton.setVisibility(View.GONE);
            }

            challengeHolder.label.setText(activity.getChallengeLabel());

        } else if (holder.getItemViewType() < 10 && holder.getItemViewType() == 2) { // regular card
            // getItemViewType returns only 1, 2, 8 or 10 and up, so this branch always receives a
            // DailyCardViewHolder.
            DailyCardViewHolder itemHolder = (DailyCardViewHolder) holder; // cast the holder back to the original ViewHolder type
            // The holder stores its dailyCards index: the adapter position, less one when a header
            // holds position 0.
            if (!hasInProgressCard && !isActive && !showsTimeline) {
                itemHolder.position = position;
            } else {
                itemHolder.position = position - 1;
            }
            DailyCard card = dailyCards.get(itemHolder.position); // get the card at the position
            itemHolder.dayOffset = card.day_offset;

            // Earliest entry minute across tests, meals and symptoms, capped at 360, turned into
            // hours and floored to a multiple of 3. A first log at minute 450 is capped to 360,
            // giving 6; one at minute 250 gives 4.17 h, floor(1.39) * 3 = 3. Empty sets leave the
            // cap in place.
            float lowestMinute = Math.min(360f, minFloat(card.f_scores.keySet()));
            lowestMinute = Math.min(lowestMinute, minFloat(card.food_logs.keySet()));
            lowestMinute = Math.min(lowestMinute, minFloat(card.symptom_logs.keySet()));
            float lowestHour = lowestMinute / 60;
            int lowestHalfHour = (int) Math.round(Math.floor(lowestHour / 3) * 3);
            itemHolder.titleView.setText(card.card_title); // set the titles

            // Bars, filters and the period button are rebound only once per data version, so
            // rebinding a scrolled holder skips that work.
            if (dataVersion > itemHolder.dataVersion) {
                itemHolder.bindBars(thresholdScores); // rebind array adapters
                itemHolder.applyFilters(answers);
                itemHolder.periodButton.setVisibility(trackPeriod ? View.VISIBLE : View.GONE);
                itemHolder.dataVersion = dataVersion;
            }
            // A day with nothing logged collapses its content and period button, except today
            // (offset 0), which always shows.
            if (card.f_scores.size() == 0 && card.sleep_score == -1 && card.stress_score == -1 && card.symptom_logs.size() == 0 && card.food_logs.size() == 0 && card.note_logs.size() == 0 && card.day_offset != 0) {
                itemHolder.contentBox.setVisibility(View.GONE);
                itemHolder.periodButton.setVisibility(View.GONE);
            } else {
                itemHolder.contentBox.setVisibility(View.VISIBLE);
                itemHolder.bindChart(lowestHalfHour, card, periodStarts, periodOffsets, trackPeriod); // bind data to the card
            }

            // The listener keeps this bind's start hour and card, so reopening redraws the same
            // chart.
            itemHolder.titleView.setOnClickListener(v -> onCardClick(itemHolder, lowestHalfHour, card, v));
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot when any header applies; this must match getItemViewType and the position
        // - 1 shift in onBindViewHolder.
        return dailyCards.size() + (hasInProgressCard || isActive || showsTimeline ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The challenge header wins over the assistant card, which wins over the timeline.
        if (position == 0) { // in progress
            if (hasInProgressCard) return 1;
            // 10 + changeCount gives each new assistant card its own view type, so no holder built
            // for an earlier card is reused.
            if (isActive) return 10 + changeCount;
            if (showsTimeline) return 8;
        }
        return 2; // regular daily card
    }

    /**
     * Returns Float.MAX_VALUE for an empty set, so the caller's Math.min leaves its previous
     * value.
     */
    private float minFloat(Set<Float> hourSet) {
        float minMoment = Float.MAX_VALUE;
        for (float hour : hourSet){
            if (hour < minMoment){
                minMoment = hour;
            }
        }
        return minMoment;
    }

    /**
     * The chart is rebound only when the content opens; collapsing needs no data.
     */
    private void onCardClick(DailyCardViewHolder itemHolder, int lowestHalfHour, DailyCard card, View v) {
        if (toggleCardVisibility(itemHolder)) {
            itemHolder.bindChart(lowestHalfHour, card, periodStarts, periodOffsets, trackPeriod);
        }
    }

    private void onChallengeCardClick(ChallengeHolder challengeHolder, View view, View v) {
        AnalyticsLogger.logEvent("Tapped Challenge In Progress Card");
        AnalyticsLogger.logEvent("tapped_challenge_in_progress_card");

        toggleChallengeCard(challengeHolder, view);
    }

    /**
     * Returns false, so the long press is not reported as consumed.
     */
    private boolean onChallengeLongClick(Context context, View v) {
        showExitChallengeDialog(context);
        return false;
    }

    /**
     * Stores 1 as the ended tutorial, which bindTutorialLink maps to the reminder tutorial link.
     */
    private void onSkipTutorial(SharedPreferences preferences, View v) {
        preferences.edit().putInt("Tutorial ended", 1).apply();
        SkipTutorialFragment fragment = new SkipTutorialFragment();
        AppUtils.showDialogFragment(activity, fragment);
    }


    /**
     * Returns true when it has just opened the content; the period button reappears only if
     * periods are tracked.
     */
    private boolean toggleCardVisibility(DailyCardViewHolder itemHolder) {
        if (itemHolder.contentBox.getVisibility() == View.GONE) {
            itemHolder.contentBox.setVisibility(View.VISIBLE);
            itemHolder.periodButton.setVisibility(trackPeriod ? View.VISIBLE : View.GONE);
            return true;
        } else {
            itemHolder.contentBox.setVisibility(View.GONE);
            itemHolder.periodButton.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * The underline spans the whole text, from 0 to its length.
     */
    private void setUnderlinedText(TextView textView, String text) {
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        textView.setText(content);
    }

/**
 * Fills blog cards 13 to 15 with the activity's blog slot 1, 2 or 3. Only the sleep blog picks its
 * prompt from recent scores; the other two use a fixed prompt.
 */
private void bindSleepBlogCard (final DigestiveCardHolder itemHolder) {
    activity.getLayoutInflater().inflate(R.layout.digestive_assistant_sleep_blog_container, itemHolder.placeholderContainer);
    itemHolder.placeholderContainer.setVisibility(View.VISIBLE);
    itemHolder.titleText.setText(R.string.digestive_assistant_title_sleep_blog);
    itemHolder.icon.setImageResource(R.drawable.ic_blog);
    itemHolder.submitButton.setText(R.string.digestive_assistant_btn_blog);

    String blogTitle = "";
    String blogDescription = "";
    String blogImageUrl = "";
    long now = System.currentTimeMillis();
    // Rounded to today's start so the query window below falls on day boundaries.
    now = AppUtils.startOfDay(now);
    if (cardType == 13) { //sleep blog
        blogTitle = activity.getBlogTitle(1);
        blogDescription = activity.getBlogDescription(1);
        blogImageUrl = activity.getBlogImageUrl(1);

        SleepScoreAdapter loader = new SleepScoreAdapter(activity);
        // Window from three days (259200000 ms) to one day (86400000 ms) before the start of
        // today, queried for the stored uid.
        LinkedHashMap<Date, Float> history = loader.getScoreHistory(getUserId(), now - 259200000, now - 86400000);
        ArrayList<Float> scores = new ArrayList<>(history.values());
        // An empty history passes both all-above and all-below tests.
        boolean isAbove7 = allAbove7(scores);
        boolean isBelow3 = allBelow3(scores);
        boolean negativeTrend = hasDecliningTrend(scores);
        boolean positiveTrend = hasRisingTrend(scores);

        itemHolder.views.blogPrompt = itemHolder.placeholderContainer.findViewById(R.id.tv_da_blog_prompt);
        // First match wins: all at least 7, all at most 3, hasDecliningTrend, hasRisingTrend, then
        // default. An empty history therefore always gets the positive prompt.
        String promptText = isAbove7 ? activity.getResources().getString(R.string.digestive_assistant_sleep_prompt_positive)
                : isBelow3 ? activity.getResources().getString(R.string.digestive_assistant_sleep_prompt_negative)
                : negativeTrend ? activity.getResources().getString(R.string.digestive_assistant_sleep_prompt_increasing)
                : positiveTrend ? activity.getResources().getString(R.string.digestive_assistant_sleep_prompt_decreasing)
                : activity.getResources().getString(R.string.digestive_assistant_sleep_prompt_default);
        itemHolder.views.blogPrompt.setText(promptText);
    }
    else if (cardType == 14) { // stress blog
        blogTitle = activity.getBlogTitle(2);
        blogDescription = activity.getBlogDescription(2);
        blogImageUrl = activity.getBlogImageUrl(2);

        itemHolder.views.blogPrompt = itemHolder.placeholderContainer.findViewById(R.id.tv_da_blog_prompt);
        String promptText = activity.getResources().getString(R.string.digestive_assistant_stress_not_logging);
        itemHolder.views.blogPrompt.setText(promptText);
    }
    else if (cardType == 15) { // tracking sleep blog
        blogTitle = activity.getBlogTitle(3);
        blogDescription = activity.getBlogDescription(3);
        blogImageUrl = activity.getBlogImageUrl(3);

        itemHolder.views.blogPrompt = itemHolder.placeholderContainer.findViewById(R.id.tv_da_blog_prompt);
        String promptText = activity.getResources().getString(R.string.digestive_assistant_sleep_not_logging);
        itemHolder.views.blogPrompt.setText(promptText);
    }

    // Shared by all three blog types, so the inflated layout must contain these ids.
    itemHolder.views.blogTitle = itemHolder.placeholderContainer.findViewById(R.id.tv_blog_title);
    itemHolder.views.blogDescription = itemHolder.placeholderContainer.findViewById(R.id.tv_blog_description);
    itemHolder.views.blogImage = itemHolder.placeholderContainer.findViewById(R.id.iv_da_blog);

    itemHolder.views.blogTitle.setText(blogTitle);
    itemHolder.views.blogDescription.setText(blogDescription);

    // A null URL skips loading and leaves the inflated image; otherwise the image is cropped
    // square, then rounded.
    if (blogImageUrl != null) {

        Picasso.get().load(blogImageUrl)
                .transform(new CropSquareTransformation())
                .transform(new RoundedTransform(50, 4))
                .into(itemHolder.views.blogImage);
    }
}

    /**
     * Plain ACTION_VIEW intents, so the system picks the app that opens the page.
     */
    private static void openTomatoOmeletteBlog(Context context, View view) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/fodmap-friday-tomato-cheese-omelette/")));
    }

    private static void openStuffedFrenchToastBlog(Context context, View view) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/fodmap-friday-stuffed-french-toast/")));
    }

    private static void openRecipesBlog(Context context, View view) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/category/recipes/")));
    }

    /**
     * True for an empty list; a single score under 7 makes it false.
     */
    private boolean allAbove7 (ArrayList<Float> scores) {
        for (Float score : scores) {
            if (score < 7) return false;
        }
        return true;
    }

    /**
     * True for an empty list; a single score over 3 makes it false.
     */
    private boolean allBelow3 (ArrayList<Float> scores) {
        for (Float score : scores) {
            if (score > 3) return false;
        }
        return true;
    }

    /**
     * Sums upward and downward steps separately and returns true when the downward total exceeds
     * the upward total by at least 2. Scores 8, 5, 6 give decrease 3 and increase 1, so 2 and
     * true.
     */
    private boolean hasRisingTrend (ArrayList<Float> scores) {
        float increase = 0, decrease = 0;
        for (int i = 0; i < scores.size() - 1; i++) {
            if (scores.get(i) < scores.get(i + 1)) {
                increase += scores.get(i + 1) - scores.get(i);
            } else if (scores.get(i) > scores.get(i + 1)) {
                decrease += scores.get(i) - scores.get(i + 1);
            }
        }
        float trend = decrease - increase;
        return trend >= 2;
    }

    /**
     * True when upward steps exceed downward ones by at least 2, and also true whenever no step
     * goes down, including lists of fewer than two scores. Scores 4, 7, 6 give increase 3 and
     * decrease 1, so true.
     */
    private boolean hasDecliningTrend (ArrayList<Float> scores) {
        float increase = 0, decrease = 0;
        for (int i = 0; i < scores.size() - 1; i++) {
            if (scores.get(i) < scores.get(i + 1)) {
                increase += scores.get(i + 1) - scores.get(i);
            } else if (scores.get(i) > scores.get(i + 1)) {
                decrease += scores.get(i) - scores.get(i + 1);
            }
        }
        return decrease != 0 ? increase - decrease >= 2 : true;
    }

    /**
     * X runs from -0.5 to 6.5 so seven bars at 0 to 6 sit centred with half-bar margins; labels
     * come from dateFormatter and are drawn in two rows by ValueAxisRenderer. Y is fixed at 0 to
     * 10.
     */
    private void bindBarChartCard(final DigestiveCardHolder itemHolder){
        activity.getLayoutInflater().inflate(R.layout.digestive_assistant_bar_chart_container, itemHolder.placeholderContainer);
        itemHolder.placeholderContainer.setVisibility(View.VISIBLE);
        itemHolder.views.barChart = itemHolder.placeholderContainer.findViewById(R.id.bar_chart);
        itemHolder.views.barChart.setDoubleTapToZoomEnabled(false);
        itemHolder.views.barChart.getAxisRight().setEnabled(false);
        itemHolder.views.barChart.getXAxis().setAxisMaximum(6.5f); // max number in x-axis
        itemHolder.views.barChart.getXAxis().setAxisMinimum(-.5f);
        itemHolder.views.barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        itemHolder.views.barChart.getXAxis().setTextColor((activity.getResources().getColor(R.color.grey_default)));
        itemHolder.views.barChart.getXAxis().setDrawAxisLine(false);
        itemHolder.views.barChart.getXAxis().setGridColor(activity.getResources().getColor(R.color.grey_light));
        itemHolder.views.barChart.getXAxis().setValueFormatter(dateFormatter);
        // The custom renderer gets the left-axis transformer because the right axis is disabled.
        itemHolder.views.barChart.setXAxisRenderer(new ValueAxisRenderer(itemHolder.views.barChart.getViewPortHandler(), itemHolder.views.barChart.getXAxis(), itemHolder.views.barChart.getTransformer(YAxis.AxisDependency.LEFT)));
        itemHolder.views.barChart.getAxisLeft().setAxisMinimum(0);
        itemHolder.views.barChart.getAxisLeft().setAxisMaximum(10);
        itemHolder.views.barChart.getAxisLeft().setTextColor((activity.getResources().getColor(R.color.grey_default)));
        itemHolder.views.barChart.getAxisLeft().setGridColor(activity.getResources().getColor(R.color.grey_light));
        itemHolder.views.barChart.getAxisLeft().setLabelCount(1);
        itemHolder.views.barChart.getDescription().setEnabled(false);
        // The extra bottom offset leaves room below the axis for the second label row.
        itemHolder.views.barChart.setExtraBottomOffset(20);
        itemHolder.views.barChart.setExtraTopOffset(-20);
        itemHolder.views.barChart.getLegend().setForm(Legend.LegendForm.CIRCLE);
        itemHolder.views.barChart.getLegend().setFormSize(20f);
        itemHolder.views.barChart.setHighlightPerTapEnabled(false); // don't highlight when user taps
        itemHolder.views.barChart.setHighlightPerDragEnabled(false); // don't highlight when user drags

        itemHolder.icon.setImageResource(R.drawable.ic_breath);
        itemHolder.titleText.setText(R.string.digestive_assistant_title_breath_amm);
        itemHolder.submitButton.setText(R.string.digestive_assistant_button_see_more);

        ChartBuilder builderB1 = new ChartBuilder(activity);
        ChartData directsChart = builderB1.getDefaultRangeChart();

        itemHolder.views.barChart.setData(directsChart);
        itemHolder.views.barChart.notifyDataSetChanged();

        // X animation lasts 30 ms per entry, so 7 entries take 210 ms; Y always takes 500 ms.
        itemHolder.views.barChart.animateXY(directsChart.getEntryCount() * 30, 500); // scroll to end
    }

    /**
     * Three recipe links, each opened by ACTION_VIEW; OK later dismisses via the dismiss button.
     */
    private void bindChallengePrepCard(final DigestiveCardHolder itemHolder, final Context context) {
        activity.getLayoutInflater().inflate(R.layout.digestive_assistant_challenge_preparation, itemHolder.placeholderContainer);
        itemHolder.placeholderContainer.setVisibility(View.VISIBLE);
        itemHolder.views.recipeOne = itemHolder.placeholderContainer.findViewById(R.id.tv_da_recipe_1);
        itemHolder.views.recipeTwo = itemHolder.placeholderContainer.findViewById(R.id.tv_da_recipe_2);
        itemHolder.views.recipeMore = itemHolder.placeholderContainer.findViewById(R.id.tv_da_recipe_more);
        itemHolder.views.recipeOne.setOnClickListener(v -> openStuffedFrenchToastBlog(context, v));
        itemHolder.views.recipeTwo.setOnClickListener(v -> openTomatoOmeletteBlog(context, v));
        itemHolder.views.recipeMore.setOnClickListener(v -> openRecipesBlog(context, v));
        itemHolder.titleText.setText(R.string.digestive_assistant_title_challenge_preparation);
        itemHolder.icon.setImageResource(R.drawable.ic_da_challenge);
        itemHolder.submitButton.setText(R.string.ok);
    }

    /**
     * First prompt step: shows prompt text 14 and wires the arrow to bindLogMealPrompt, handing on
     * every frame and size the later steps need to resize the overlay.
     */
    private void bindMealTextPrompt(final TextView text, final ImageView arrow, final DailyCardViewHolder holder, final FrameLayout headerFrame, final Context context, int bottomMargin, int topMargin, int extraHeight, final FrameLayout bodyFrame, final TextView text2, final ImageView arrow2, final SharedPreferences preferences, final LinearLayout outerFrame, final View view_) {
        text.setText(activity.getResources().getString(R.string.meal_log_prompt_txt14));
        arrow.setVisibility(View.VISIBLE);
        text.setText(activity.getResources().getString(R.string.meal_log_prompt_txt14));
        arrow.setVisibility(View.GONE);
        arrow.setOnClickListener(v -> callLogMealPrompt(this, arrow, holder, headerFrame, context, bottomMargin, topMargin, extraHeight, bodyFrame, text, text2, arrow2, preferences, outerFrame, v));
    }

    /**
     * Second step: the header frame becomes bottomMargin dp + topMargin dp + extraHeight px and
     * the body frame takes the meal chart's height, then the second text and arrow replace the
     * first.
     */
    private void bindLogMealPrompt(final ImageView arrow, final DailyCardViewHolder holder, final FrameLayout headerFrame, final Context context, int bottomMargin, int topMargin, int extraHeight, final FrameLayout content1Frame, final TextView text0, final TextView text1, final ImageView arrow1, final SharedPreferences preferences, final LinearLayout outerFrame, final View view_) {


        arrow.setVisibility(View.GONE);

        holder.breathMealChart.measure(0, 0);
        // With 150 and 18 dp at density 2 and a 200 px extra height: 300 + 36 + 200 = 536 px.
        int headerFrameHeight = (dpToPixels(context, bottomMargin) + dpToPixels(context, topMargin) + extraHeight);
        int bodyFrameHeight = holder.breathMealChart.getHeight();

        headerFrame.getLayoutParams().height = headerFrameHeight;
        content1Frame.getLayoutParams().height = bodyFrameHeight;
        text0.setVisibility(View.GONE);
        arrow.setVisibility(View.GONE);
        text1.setVisibility(View.VISIBLE);
        arrow1.setVisibility(View.VISIBLE);

        text1.setText(activity.getResources().getString(R.string.meal_log_prompt_txt15));

        arrow1.setOnClickListener(v -> callSetupMealPrompt(this, holder, headerFrame, context, bottomMargin, topMargin, extraHeight, content1Frame, text1, arrow1, text0, preferences, outerFrame, v));
    }

    /**
     * Shows the fact at the stored index with its extra text; the button label cycles through four
     * strings by index mod 4. Index 7 gives 7 % 4 = 3, the fourth label, which sets factShown. The
     * index must stay below both arrays' length.
     */
    private void bindFactCard(DigestiveCardHolder itemHolder) {
        activity.getLayoutInflater().inflate(R.layout.digestive_assistant_fact_container, itemHolder.placeholderContainer);

        String[] factArray=activity.getResources().getStringArray(R.array.facts);
        String[] extraFactArray = activity.getResources().getStringArray(R.array.facts_extra);
        // The stored value must be a decimal integer string, or parseInt throws.
        int factFetchPosition = Integer.parseInt(AppUtils.getStoredValue(activity, 3));
        String mainText = factArray[factFetchPosition];
        String extraFactString = extraFactArray[factFetchPosition];

        int factButtonText = (int) Math.floor((factFetchPosition % 4));

        switch (factButtonText) {
            case 0:
                itemHolder.submitButton.setText(R.string.digestive_assistant_fact_btn_1);
                break;
            case 1:
                itemHolder.submitButton.setText(R.string.digestive_assistant_fact_btn_2);
                break;
            case 2:
                itemHolder.submitButton.setText(R.string.digestive_assistant_fact_btn_3);
                break;
            case 3:
                itemHolder.submitButton.setText(R.string.digestive_assistant_fact_btn_4);
                factShown = true;
                break;
        }

        // Marks the last array entry so onCardOkClick dismisses instead of advancing beyond the
        // array.
        if (factArray.length-1 == factFetchPosition) {
            isLastFact = true;
        }

        itemHolder.titleText.setText(R.string.digestive_assistant_did_you_know);
        itemHolder.icon.setImageResource(R.drawable.ic_facts);
        itemHolder.submitButton.setVisibility(View.VISIBLE);
        itemHolder.bottomButton.setVisibility(View.VISIBLE);
        itemHolder.bottomButton.setText(R.string.digestive_assistant_button_never_see_facts_again);

        itemHolder.views.factMainText = itemHolder.placeholderContainer.findViewById(R.id.da_fact_main_text);
        itemHolder.views.factMainText.setText(mainText);

        itemHolder.views.extraFactContainer = itemHolder.placeholderContainer.findViewById(R.id.extra_fact_container);
        itemHolder.views.seeMoreContainer = itemHolder.placeholderContainer.findViewById(R.id.see_more_container);
        itemHolder.views.seeMoreText = itemHolder.placeholderContainer.findViewById(R.id.see_more_tv);
        itemHolder.views.factArrow = itemHolder.placeholderContainer.findViewById(R.id.fact_ib_arrow);

        itemHolder.views.extraFactText = itemHolder.placeholderContainer.findViewById(R.id.da_fact_extra_text);
        // An empty extra text leaves the see-more row as inflated.
        if (!extraFactString.equals("")) {
            itemHolder.views.extraFactText.setText(extraFactString);
            itemHolder.views.factArrow.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_arrow_down));
            itemHolder.views.seeMoreContainer.setVisibility(View.VISIBLE);
        }

        // animateSeeMore grows the extra-fact container from zero height.
        itemHolder.views.seeMoreContainer.setOnClickListener(v -> animateSeeMore(itemHolder, v));


        itemHolder.placeholderContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Uses no inner layout; only the shell's title, button and icon.
     */
    private void bindQuestionnaireCard (final DigestiveCardHolder itemHolder) {
        itemHolder.titleText.setText(R.string.digestive_assistant_JH_questionnaire_title);
        itemHolder.submitButton.setText(R.string.digestive_assistant_JH_questionnaire_button);
        itemHolder.icon.setImageResource(R.drawable.ic_clip_board_azure);
        itemHolder.placeholderContainer.setVisibility(View.GONE);
    }


    /**
     * Serves types 6, 7 and 12; any other type falls to the last branch. Y is 0 to 10 with three
     * forced labels (0, 5, 10), except type 12, which narrows to 1 to 7 so the forced labels land
     * on 1, 4 and 7 and read Hard, Average and Soft.
     */
    private void bindLineChartCard(final DigestiveCardHolder itemHolder) {
        activity.getLayoutInflater().inflate(R.layout.digestive_assistant_line_chart_container, itemHolder.placeholderContainer);
        itemHolder.placeholderContainer.setVisibility(View.VISIBLE);
        itemHolder.views.lineChart = itemHolder.placeholderContainer.findViewById(R.id.line_chart);
        itemHolder.views.lineChart.setDoubleTapToZoomEnabled(false);
        itemHolder.views.lineChart.getDescription().setEnabled(false);
        itemHolder.views.lineChart.getLegend().setForm(Legend.LegendForm.LINE);
        itemHolder.views.lineChart.getLegend().setFormSize(20f);
        itemHolder.views.lineChart.getAxisRight().setEnabled(false);
        itemHolder.views.lineChart.getXAxis().setAxisMaximum(6.5f); // max number in x-axis
        itemHolder.views.lineChart.getXAxis().setAxisMinimum(-.5f);
        itemHolder.views.lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        itemHolder.views.lineChart.getXAxis().setTextColor((activity.getResources().getColor(R.color.grey_default)));
        itemHolder.views.lineChart.getXAxis().setDrawAxisLine(false);
        itemHolder.views.lineChart.getXAxis().setGridColor(activity.getResources().getColor(R.color.grey_light));
        itemHolder.views.lineChart.getXAxis().setValueFormatter(dateFormatter);
        itemHolder.views.lineChart.setXAxisRenderer(new ValueAxisRenderer(itemHolder.views.lineChart.getViewPortHandler(), itemHolder.views.lineChart.getXAxis(), itemHolder.views.lineChart.getTransformer(YAxis.AxisDependency.LEFT)));
        itemHolder.views.lineChart.getAxisLeft().setAxisMaximum(10);
        itemHolder.views.lineChart.getAxisLeft().setAxisMinimum(0);
        itemHolder.views.lineChart.getAxisLeft().setTextColor((activity.getResources().getColor(R.color.grey_default)));
        itemHolder.views.lineChart.getAxisLeft().setGridColor(activity.getResources().getColor(R.color.grey_light));
        // The true flag forces exactly three evenly spaced labels.
        itemHolder.views.lineChart.getAxisLeft().setLabelCount(3, true);

        itemHolder.views.lineChart.setExtraBottomOffset(20);
        itemHolder.views.lineChart.setHighlightPerTapEnabled(false); // don't highlight when user taps
        itemHolder.views.lineChart.setHighlightPerDragEnabled(false); // don't highlight when user drags

        new LineData();

        LineData chartData;
        if (cardType == 6) {
            itemHolder.icon.setImageResource(R.drawable.ic_da_sleep);
            itemHolder.views.lineChart.getLegend().setEnabled(false);
            itemHolder.titleText.setText(R.string.digestive_assistant_title_sleep_trend);
            // True for the sleep trend here, false for the stress trend and the fallback below.
            chartData = new ChartBuilder(activity).getSleepChart(0, true);
        } else if (cardType == 7) {
            itemHolder.icon.setImageResource(R.drawable.ic_da_stress);
            itemHolder.views.lineChart.getLegend().setEnabled(false);
            itemHolder.titleText.setText(R.string.digestive_assistant_title_stress_trend);
            chartData = new ChartBuilder(activity).getSleepChart(0, false);
        } else if(cardType == 12) {
            // Its icon is also resized to 40 dp high.
            itemHolder.icon.setImageResource(R.drawable.ic_poop);
            itemHolder.icon.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dpToPx(40, activity)));
            itemHolder.titleText.setText(R.string.digestive_assistant_title_poop_average);
            itemHolder.views.lineChart.getAxisLeft().setAxisMaximum(7);
            itemHolder.views.lineChart.getAxisLeft().setAxisMinimum(1);
            itemHolder.views.lineChart.getAxisLeft().setValueFormatter(stressLabelFormatter);
            chartData = new LineData();
            LineDataSet dailyChart = new ChartBuilder(activity).getDailyChart(0);
            LineDataSet averageChart = new ChartBuilder(activity).getThirtyDayAverageChart(0);
            chartData.addDataSet(dailyChart);
            chartData.addDataSet(averageChart);
        } else {
            chartData = new ChartBuilder(activity).getSleepChart(0, false);
        }

        itemHolder.views.lineChart.setData(chartData);
        itemHolder.views.lineChart.notifyDataSetChanged();

        // X animation lasts 100 ms per entry; 14 entries take 1.4 s.
        itemHolder.views.lineChart.animateX(chartData.getEntryCount() * 100);
        itemHolder.submitButton.setText(R.string.digestive_assistant_button_see_more);
    }


    // Draws two-line x-axis labels (weekday, then date)
    private class ValueAxisRenderer extends XAxisRenderer {
        public ValueAxisRenderer(ViewPortHandler v, XAxis x, Transformer t) {
            super(v, x, t);
        }

        /**
         * Every label must contain a newline, as dateFormatter's do; the second part is drawn one
         * text height lower at the same x.
         */
        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            String line[] = formattedLabel.split("\n");
            Utils.drawXAxisValue(c, line[0], x, y, mAxisLabelPaint, anchor, angleDegrees);
            Utils.drawXAxisValue(c, line[1], x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);
        }
    }

    /**
     * No inner layout; OK opens the meal log.
     */
    private void bindMealCard(DigestiveCardHolder itemHolder) {
        itemHolder.titleText.setText(R.string.digestive_assistant_title_meal);
        itemHolder.submitButton.setText(R.string.digestive_assistant_button_meal);
        itemHolder.icon.setImageResource(R.drawable.ic_da_meal);
        itemHolder.placeholderContainer.setVisibility(View.GONE);
    }

    /**
     * Looks for yesterday's breakfast first; with one it offers to relog it at an editable time,
     * otherwise it offers to log a new meal.
     */
    private void bindBreakfastCard(DigestiveCardHolder itemHolder) {
        itemHolder.titleText.setText(R.string.digestive_assistant_title_breakfast);
        itemHolder.icon.setImageResource(R.drawable.ic_da_meal);

        // Sets pendingMeal only when a meal is found in the morning window; otherwise the earlier
        // value stays.
        loadBreakfastMeal();

        if (pendingMeal != null) {
            activity.getLayoutInflater().inflate(R.layout.digestive_assistant_breakfast_container, itemHolder.placeholderContainer);
            itemHolder.views.breakfastLabel = itemHolder.placeholderContainer.findViewById(R.id.tv_da_breakfast_label);
            itemHolder.views.breakfastTime = itemHolder.placeholderContainer.findViewById(R.id.tv_da_breakfast_time);
            itemHolder.views.breakfastTime.setOnClickListener(v -> pickBreakfastTime(itemHolder, v));

            itemHolder.submitButton.setText(R.string.digestive_assistant_button_breakfast);
            itemHolder.bottomButton.setVisibility(View.VISIBLE);
            itemHolder.bottomButton.setText(R.string.digestive_assistant_log_different_breakfast);

            itemHolder.placeholderContainer.setVisibility(View.VISIBLE);
            MealDatabase repo = new MealDatabase(activity);
            // The meal's label is looked up by the log's created_on time.
            Meal breakfast = repo.getMeal(pendingMeal.created_on, getUserId());

            // set breakfast label text (bold for title)
            SpannableString str = new SpannableString("Yesterday: " + breakfast.label);
            // Bold covers the first 10 characters, 'Yesterday:' including its colon.
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemHolder.views.breakfastLabel.setText(str);
            // The underlined time opens a picker through pickBreakfastTime.
            setUnderlinedText(itemHolder.views.breakfastTime, AppUtils.formatTime12(pendingMeal.consumed_on));
        } else {
            itemHolder.submitButton.setText(R.string.digestive_assistant_button_breakfast_new);
            itemHolder.placeholderContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Each star checkbox carries its 1-based rank as tag; one shared listener fills all stars up
     * to the tapped one.
     */
    private void bindRatingCard (final DigestiveCardHolder itemHolder) {
        activity.getLayoutInflater().inflate(R.layout.digestive_assistant_rating_container, itemHolder.placeholderContainer);

        itemHolder.views.ratingText = itemHolder.placeholderContainer.findViewById(R.id.tv_da_rating);
        itemHolder.views.ratingStarContainer = itemHolder.placeholderContainer.findViewById(R.id.da_rating_star_container);

        //star check buttons
        CheckBox.OnCheckedChangeListener listener = (CompoundButton buttonView, boolean isChecked) -> onRatingChecked(itemHolder, buttonView, isChecked);

        // One slot per id in ratingButtonIds, filled in the same order.
        itemHolder.views.ratingBoxes = new CheckBox[ratingButtonIds.length];
        int i = 0;
        for (int id : ratingButtonIds) {
            itemHolder.views.ratingBoxes[i] = itemHolder.placeholderContainer.findViewById(id);
            itemHolder.views.ratingBoxes[i].setTag(i + 1);
            itemHolder.views.ratingBoxes[i++].setOnCheckedChangeListener(listener);
        }
        itemHolder.icon.setImageResource(R.drawable.ic_thumb_up);
        itemHolder.placeholderContainer.setVisibility(View.VISIBLE);
        // Draws the state kept in feedbackState and starRating, so a recreated holder resumes the
        // same step.
        updateFeedbackView(itemHolder);

    }

    private void onRatingChecked(DigestiveCardHolder itemHolder, CompoundButton buttonView, boolean isChecked) {
        // Only changes made by a press count; the setChecked calls below do not, so filling the
        // stars does not re-enter this method.
        if (!buttonView.isPressed()) return;
        starRating = (int) buttonView.getTag();
        int i = 0;
        for (int id : ratingButtonIds) {
            // Tapping star 3 checks boxes 1 to 3 and unchecks 4 and 5.
            boolean isP = i++ < starRating;
            itemHolder.views.ratingBoxes[i - 1].setChecked(isP);
        }
        updateFeedbackView(itemHolder);
    }


    /**
     * The seek bar has 21 steps, 0 to 20, mapped to scores 0 to 10 in halves by sliderToScore; the
     * end labels depend on whether the recent symptom is labelled 'Poop'.
     */
    private void bindSymptomSeekBarCard (final DigestiveCardHolder itemHolder) {
        activity.getLayoutInflater().inflate(R.layout.digestive_assistant_seekbar_container, itemHolder.placeholderContainer);

        itemHolder.placeholderContainer.setVisibility(View.VISIBLE);
        itemHolder.views.seekBar = itemHolder.placeholderContainer.findViewById(R.id.digestive_assistant_seekbar);
        itemHolder.views.logMinText = itemHolder.placeholderContainer.findViewById(R.id.digestive_assistant_log_min);
        itemHolder.views.logMaxText = itemHolder.placeholderContainer.findViewById(R.id.digestive_assistant_log_max);
        itemHolder.views.majorIndicator = itemHolder.placeholderContainer.findViewById(R.id.da_score_indicator_major);
        itemHolder.views.minorIndicator = itemHolder.placeholderContainer.findViewById(R.id.da_score_indicator_minor);
        itemHolder.views.seekBar.setMax(20);

        // Exact, case-sensitive label match.
        if (activeSymptom.label.equals("Poop")) {
            itemHolder.views.logMaxText.setText(R.string.symptom_log_stool_liquid);
            itemHolder.views.logMinText.setText(R.string.symptom_log_stool_hard);
        }
        else {
            itemHolder.views.logMaxText.setText(R.string.symptom_log_severe);
            itemHolder.views.logMinText.setText(R.string.symptom_log_none);
        }

        // The title template takes the symptom label in lower case.
        String title = String.format(activity.getString(R.string.digestive_assistant_title_symptom_trend), activeSymptom.label.toLowerCase());
        itemHolder.titleText.setText(title);
        itemHolder.icon.setImageResource(R.drawable.ic_da_symptoms);

        itemHolder.views.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shown as two parts: progress 13 gives 6.5, displayed as '6' and '5'.
                sliderValue = sliderToScore(progress);
                itemHolder.views.majorIndicator.setText(formatIntPart(sliderValue));
                itemHolder.views.minorIndicator.setText(formatFractionPart(sliderValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        itemHolder.bottomButton.setVisibility(View.VISIBLE);
        itemHolder.bottomButton.setText(R.string.digestive_assistant_log_different_symptom);
        itemHolder.submitButton.setText(R.string.digestive_assistant_button_symptom_score);
    }

    /**
     * Same seek bar as the symptom card; type 4 labels it for stress and type 3 for sleep.
     */
    private void bindSleepSeekBarCard (final DigestiveCardHolder holder) {
        activity.getLayoutInflater().inflate(R.layout.digestive_assistant_seekbar_container, holder.placeholderContainer);
        holder.placeholderContainer.setVisibility(View.VISIBLE);
        holder.views.seekBar = holder.placeholderContainer.findViewById(R.id.digestive_assistant_seekbar);
        holder.views.logMinText = holder.placeholderContainer.findViewById(R.id.digestive_assistant_log_min);
        holder.views.logMaxText = holder.placeholderContainer.findViewById(R.id.digestive_assistant_log_max);
        holder.views.majorIndicator = holder.placeholderContainer.findViewById(R.id.da_score_indicator_major);
        holder.views.minorIndicator = holder.placeholderContainer.findViewById(R.id.da_score_indicator_minor);
        holder.views.seekBar.setMax(20);

        // The two types set their end labels in different orders but the same min/max slots.
        if (cardType == 4) { //stress
            holder.views.logMaxText.setText(R.string.stress_log_very_stressed);
            holder.views.logMinText.setText(R.string.stress_log_relaxed);
            holder.titleText.setText(R.string.digestive_assistant_title_stress);
            holder.icon.setImageResource(R.drawable.ic_da_stress);
        }
        else if (cardType == 3) { //sleep
            holder.views.logMinText.setText(R.string.sleep_log_very_bad);
            holder.views.logMaxText.setText(R.string.sleep_log_really_well);
            holder.titleText.setText(R.string.digestive_assistant_title_sleep);
            holder.icon.setImageResource(R.drawable.ic_da_sleep);
        }

        holder.views.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move updates sliderValue, but the submitted score is recomputed from the
                // bar's progress on OK.
                sliderValue = sliderToScore(progress);
                holder.views.majorIndicator.setText(formatIntPart(sliderValue));
                holder.views.minorIndicator.setText(formatFractionPart(sliderValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        holder.submitButton.setText(R.string.digestive_assistant_button_sleep_stress);
    }

    /**
     * Saves pendingMeal as a new log stamped now, syncs, then schedules breath reminders from its
     * consumed time and refreshes.
     */
    private void logExistingMeal() {
        pendingMeal.logged_on = System.currentTimeMillis();
        MealDatabase mealRepo = new MealDatabase(activity);
        mealRepo.insertMealLog(pendingMeal, false);
        mealRepo.syncAll();
        AnalyticsLogger.logEvent("Logged existing meal");
        AnalyticsLogger.logEvent("logged_meal_existing");

        // Reminders are based on consumed_on, which the time picker may have changed.
        showReminderSnackbar(pendingMeal.consumed_on);
        ReviewPrompter.getInstance(activity).onAppOpened();
        activity.refreshCurrentFragment();
    }

    /**
     * Sleep is stored against yesterday's day start, while logStress uses today; buildDailyCards
     * reads sleep from the previous day to match.
     */
    private void logSleep(int progress) {
        Log.d("FM", "Log sleep from Digestive Assistant.");
        AnalyticsLogger.logEvent("Logged Sleep");

        AnalyticsLogger.logEvent(("logged_sleep"));

        long now = System.currentTimeMillis();
        // Yesterday's start: today's start minus one day.
        long day = AppUtils.addDays(AppUtils.startOfDay(now), -1);
        float score = sliderToScore(progress);
        sliderValue = score;

        SleepScoreAdapter loader = new SleepScoreAdapter(activity, trackingId, now, day, sliderValue);
        loader.uploadAll();
        AppUtils.notifyLogged(activity, "SleepLogFragment");
    }

    private void logStress(int progress) {
        Log.d("FM", "Log stress from Digestive Assistant.");
        AnalyticsLogger.logEvent("Logged Stress");
        AnalyticsLogger.logEvent(("logged_stress"));

        long now = System.currentTimeMillis();
        // Stress is stored for today's day start.
        long day = AppUtils.startOfDay(now);
        float score = sliderToScore(progress);
        sliderValue = score;

        StressScoreAdapter loader = new StressScoreAdapter(activity, trackingId, now, day, sliderValue);
        loader.uploadPending();
        AppUtils.notifyLogged(activity, "StressLogMenu");
    }

    /**
     * The draft is cleared so the meal screen opens empty; request code 1 returns the result to
     * the activity.
     */
    private void openMealLog() {
        Log.d("FM", "Start MealLogActivity from Digestive Assistant.");
        AppUtils.clearMealDraft();
        Intent intent = new Intent(activity, MealLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, 1);
        activity.showTrendsTab();
    }

    /**
     * Stores a 0 to 10 score keyed by the symptom's creation time and uploads pending entries; two
     * events with differently cased names go to the event client.
     */
    private void logSymptom(int progress, Symptom symptom) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("symptoms_type", "default");
        IntercomClient.getInstance(activity.getApplication()).logEventWithData("Logged Symptom", map);
        AnalyticsLogger.logEvent(("logged_symptom"));

        IntercomClient.getInstance(activity.getApplication()).logEventWithData("Logged symptom", map);
        float score = sliderToScore(progress);
        long now = System.currentTimeMillis();
        SymptomDao symptomLoader = new SymptomDao(activity);
        // Logged and recorded times are both now.
        SymptomLogEntry entry = new SymptomLogEntry(getUserId(), now, now, symptom.symptom_created_on, score);
        symptomLoader.insertEntry(entry, false);
        symptomLoader.uploadPending();
    }


    /**
     * Entry point for callers that know only the meal time; no card is touched, and the whole list
     * refreshes.
     */
    public void deleteMealLogByTime(long mealTime) {
        deleteFoodLogEntry(-1, -1, mealTime);
    }

    /**
     * Entry point for a log on a loaded card; logId is its key in that card's food_logs.
     */
    public void deleteMealLogById(int cardIndex, float logId) {
        deleteFoodLogEntry(cardIndex, logId, -1);
    }

    /**
     * Finds the log by meal time when cardIndex is -1, otherwise removes it from the card's
     * food_logs so the card loses it before the redraw. The 3500 ms snackbar duration is also
     * passed to syncDeletedMeals, and UNDO cancels that same loader.
     */
    private void deleteFoodLogEntry(int cardIndex, float logId, long mealTime) {
        MealDatabase mealRepo = new MealDatabase(activity);
        MealLog mealLog;
        if (cardIndex == -1) {
            mealLog = mealRepo.getMealLog(mealTime, trackingId);
        } else {
            DailyCard card = dailyCards.get(cardIndex);
            mealLog = mealRepo.getMealLog(card.food_logs.remove(logId).created_on, trackingId);
        }

        MealLogAdapter2 deleteLoader = new MealLogAdapter2(activity);
        deleteLoader.deleteMealLog(trackingId, mealLog.logged_on);
        int duration = 3500;
        deleteLoader.syncDeletedMeals(duration);

        int[] reminderTimes = { 1, 2, 3 };
        // Meal reminders are matched at exactly 1, 2 and 3 hours after consumed_on. Only
        // notifications found at those fire times are cancelled, and kept for UNDO.
        List<Long> cancelledReminders = new ArrayList<>();
        for (int hour : reminderTimes) {
            NotificationAdapter notifLoader = new NotificationAdapter(activity);
            // 3600000 ms is one hour, so hour 2 looks for a reminder at consumed_on + 7,200,000.
            int notificationId = notifLoader.findIdByFireTime(mealLog.consumed_on + (3600000 * hour));
            if (notificationId != -1) {
                cancelledReminders.add(mealLog.consumed_on + (3600000 * hour));
                ScheduledNotification.cancel(activity, notificationId);
            }
        }

        // Kept for the UNDO lambda, which reinserts exactly this log.
        final MealLog deletedLog = mealLog;
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "Deleted meal log", duration);
        // UNDO restores the log and recreates the cancelled reminders at their recorded fire
        // times.
        snackbar.setAction("UNDO", v -> {
            onMealUndo(deleteLoader, deletedLog, cancelledReminders, v);
        });
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.alt_text_link));
        snackbar.show();

        // cardIndex -1 means the log was found by time, so all cards are reloaded. Otherwise only
        // that card is redrawn, one slot further down when a header holds position 0.
        if (cardIndex == -1) {
            activity.refreshCurrentFragment();
        } else if (!hasInProgressCard && !isActive && !showsTimeline) {
            notifyCardChanged(cardIndex);
        } else {
            notifyCardChanged(cardIndex + 1);
        }
    }

    /**
     * Cancels every notification showReminderSnackbar created; map keys are notification ids.
     */
    private void undoReminders(HashMap<Integer, Long> reminders, View _v) {
        for (Integer reminderId : reminders.keySet()) {
            //cancel scheduled reminders
            ScheduledNotification.cancel(activity, reminderId);
        }
    }

    /**
     * Removes the test from the card's score map by its timestamp key; the pair's first element is
     * the key passed to getTest.
     */
    public void deleteBreathTest(int cardIndex, float timestamp) {
        BreathTestRepository testLoader = new BreathTestRepository(activity);
        Test test = testLoader.getTest(trackingId, dailyCards.get(cardIndex).f_scores.remove(timestamp).first);

        BreathUndoManager deleteLoader = new BreathUndoManager(activity);
        deleteLoader.markTestDeleted(trackingId, test.test_created_on);
        int duration = 3500;
        // The same 3500 ms is given to the sync and to the snackbar, and UNDO cancels this loader
        // before reinserting.
        deleteLoader.syncDeletedTests(duration);

        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), R.string.snackbar_delete_breath, duration);
        snackbar.setAction(R.string.snackbar_undo, v -> {
            onTestUndo(deleteLoader, testLoader, test, v);
        });
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.alt_text_link));
        snackbar.show();

        if (cardIndex == -1) {
            activity.refreshCurrentFragment();
        } else if (!hasInProgressCard && !isActive && !showsTimeline) {
            notifyCardChanged(cardIndex);
        } else {
            notifyCardChanged(cardIndex + 1);
        }
    }

    /**
     * The dialog captures the card now, so deletePeriod works on this card even if the list
     * changes while the dialog is open.
     */
    public void confirmDeletePeriod(int position, int offset) {
        DailyCard card = dailyCards.get(position);
        new AlertDialog.Builder(activity).setMessage(R.string.dialog_delete_period).setPositiveButton(R.string.dialog_delete, (dialog,which) -> deletePeriod(offset, card, 3500, position, dialog, which)).setNegativeButton(R.string.dialog_cancel, (dialog, which) -> noOpDialogCancel(dialog, which)).show();
    }

    /**
     * Both answers pass the dialog on to static helpers; 'No' only writes a log line.
     */
    private void showExitChallengeDialog (final Context context) {
        new AlertDialog.Builder(context).setTitle("Exit Challenge?").setMessage("Would you like to stop the active challenge?").setPositiveButton("Yes, exit", (dialog, which) -> exitChallenge(context, dialog, which)).setNegativeButton("No, continue", (dialog, which) -> cancelExitChallenge(dialog, which)).show();
    }

    /**
     * 'Yes' opens the log tab through AppUtils.openLogTab; 'No' just closes the dialog.
     */
    private void showLogSleepDialog (final Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.blog_dialog_log_sleep)
                .setPositiveButton(R.string.blog_dialog_yes, (dialog, which) -> onLogSleepConfirmed(dialog, which))
                .setNegativeButton(R.string.blog_dialog_no, null)
                .show();
    }

    /**
     * Same call shape as the stress confirmation, with different tab arguments.
     */
    private void onLogSleepConfirmed (DialogInterface dialog, int which) {
        AppUtils.openLogTab(activity, 3, 0);
    }

    private void showLogStressDialog (final Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.blog_dialog_log_stress)
                .setPositiveButton(R.string.blog_dialog_yes, (dialog, which) -> onLogStressConfirmed(dialog, which))
                .setNegativeButton(R.string.blog_dialog_no, null)
                .show();
    }

    private void onLogStressConfirmed (DialogInterface dialog, int which) {
        AppUtils.openLogTab(activity, 4, 0);
    }

    /**
     * offset is used as a list index, so the pair at that position in periodStarts and
     * periodOffsets is removed before the store marks the period deleted. UNDO appends a pair at
     * the end instead.
     */
    private void deletePeriod(final int offset, final DailyCard card, final int duration, final int position, final DialogInterface _d, final int which) {
        AnalyticsLogger.logEvent(("deleted_period"));
        // Integer argument selects ArrayList.remove(int index), not removal by value.
        periodStarts.remove(offset);
        periodOffsets.remove(offset);
        notifyDataSetChanged();

        PeriodLogDeleter deletion = new PeriodLogDeleter(activity);
        deletion.markDeleted(getUserId(), card.period.created_on);
        deletion.uploadDeletions(duration);

        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "Deleted period", duration);
        snackbar.setAction(R.string.snackbar_undo, v -> {
            onPeriodUndo(deletion, position, card, v);
        });
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.alt_text_link));
        snackbar.show();
    }

    /**
     * Three cases against the tapped position and the holder's day offset. Tapping exactly
     * duration days after the start extends by one day; a position before the offset moves the
     * start to the holder's day and extends by one; otherwise the duration becomes the gap. Offset
     * 3, duration 2, position 5 extends it to 3.
     */
    public void adjustPeriodLength(DailyCardViewHolder itemHolder, int position) {
        PeriodLogUpdater updater = new PeriodLogUpdater(activity);
        DailyCard card = dailyCards.get(position);
        DailyCard cardToChange = dailyCards.get(itemHolder.position);

        // position - dayOffset is the gap between the tapped day and the holder's day.
        if (card.period.duration == position - itemHolder.dayOffset) {
            card.period.duration++;
            new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_period_increased, card.period.duration), Toast.LENGTH_LONG).show(activity);
        } else if (position < itemHolder.dayOffset) {
            card.period.duration++;
            // The start moves to the holder's day, counted back from today.
            card.period.pertains_to = AppUtils.dayStart(-itemHolder.dayOffset);


            // The holder's own card is replaced by a copy carrying the updated period. Its
            // other fields are carried over as they are.
            dailyCards.set(itemHolder.position, new DailyCard(cardToChange.card_title, cardToChange.day_offset, cardToChange.f_scores,
                    cardToChange.food_logs, cardToChange.symptom_logs, cardToChange.note_logs,
                    cardToChange.sleep_score,cardToChange.stress_score, card.period, cardToChange.poop_logs_count));

            String date = AppUtils.formatDate(card.period.pertains_to);
            new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_period_start_day, date), Toast.LENGTH_LONG).show(activity);
        } else {
            // Offset 3 and position 4 set the duration to 1.
            card.period.duration = position - itemHolder.dayOffset;
            new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_period_reduced, card.period.duration), Toast.LENGTH_LONG).show(activity);
        }

        // Saved under the period's created_on key, then uploaded.
        updater.savePeriod(getUserId(), card.period.created_on, card.period);
        updater.uploadUpdatedPeriods();
    }

    /**
     * -1 when no uid is stored; reads through the application context, so it works without the
     * activity.
     */
    public int getUserId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        return preferences.getInt("uid", -1);
    }

    /**
     * -1 when missing, which loadMoreCards compares against.
     */
    private long getUserCreatedOn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getLong("user created on", -1);
    }


    /**
     * Stores the same preparation flag that onCardDismissed writes for type 9.
     */
    private static void markChallengePrepShown(SharedPreferences preferences, View _v) {
        preferences.edit().putBoolean("digestive assistant challenge preparation", true).apply();
    }

    /**
     * The context must be a MainActivity, as the cast requires. The challenge notification is
     * cancelled before the challenge ends, then the cards refresh.
     */
    private static void exitChallenge(Context context, DialogInterface _d, int which) {
        MainActivity activity = (MainActivity) context;
        ScheduledNotification.cancel(activity, AppUtils.getChallengeNotificationId(context));
        AppUtils.endChallenge(activity);

        AnalyticsLogger.logEvent("Exited Challenge");
        AnalyticsLogger.logEvent("exited_challenge");

        activity.refreshCurrentFragment(); // refresh cards view

        Log.d("FM", "Exited challenge");
    }
    private static void cancelExitChallenge (DialogInterface _d, int which) {
        Log.d("FM", "Abort cancellation of challenge");
    }

	/**
	 * Same dialog as the long press on the card.
	 */
	private void onChallengeTextClick(final Context context, final View _v) {
        showExitChallengeDialog(context);
    }

    /**
     * Reuses the quick-log layout and hides the shell's own title, icon and buttons, so the whole
     * card becomes one tap target.
     */
    private void bindWeeklyReportCard(final DigestiveCardHolder itemHolder) {
        activity.getLayoutInflater().inflate(R.layout.digestive_assistant_quick_log_container, itemHolder.placeholderContainer);
        itemHolder.placeholderContainer.setVisibility(View.VISIBLE);
        itemHolder.submitButton.setVisibility(View.GONE);
        itemHolder.dismissButton.setVisibility(View.GONE);
        itemHolder.titleText.setVisibility(View.GONE);
        itemHolder.icon.setVisibility(View.GONE);

        itemHolder.views.quickLogImage = itemHolder.placeholderContainer.findViewById(R.id.iv_da_quick_log);
        itemHolder.views.weeklyReportIcon = itemHolder.placeholderContainer.findViewById(R.id.iv_da_weekly_report);
        itemHolder.views.quickLogContainer = itemHolder.placeholderContainer.findViewById(R.id.rl_quick_log_container);
        itemHolder.views.quickLogTitle = itemHolder.placeholderContainer.findViewById(R.id.tv_quick_log_title);
        itemHolder.views.quickLogButton = itemHolder.placeholderContainer.findViewById(R.id.btn_da_quick_log);

        // The card is drawn flat with a 35 dp corner radius and the screen's background colour.
        itemHolder.cardLayout.setPadding(0,0,0,0);
        itemHolder.card.setRadius(AppUtils.dpToPixels(activity, 35));
        itemHolder.card.setCardBackgroundColor( activity.getApplicationContext().getResources().getColor(R.color.colorBackground));


        itemHolder.views.quickLogTitle.setText(R.string.weekly_da_title);
        itemHolder.views.weeklyReportIcon.setVisibility(View.VISIBLE);
        itemHolder.views.quickLogContainer.setOnClickListener(v ->{
            openWeeklyReport(v);
        });
    }

    /**
     * Opens the report for the week of the progress entry that getLatestProgressByCount(7)
     * returns, using its active_on time.
     */
    private void openWeeklyReport(View v) {
        PlanDataStore store= new PlanDataStore(activity);
        List<PlanProgress> planProgressList= store.getAllProgress();
        Collections.sort(planProgressList, Comparator.comparing(PlanProgress::getLast_active_on));
        PlanProgress planProgress=store.getLatestProgressByCount(7);
        long createdOnWeek= planProgress.active_on;

        WeeklyReportFragment weeklyReportFragment= WeeklyReportFragment.newInstance(1,createdOnWeek);
        activity.displayFragment(weeklyReportFragment, "WeeklyReportFragment", true);
    }

    /**
     * Shows the newest photo, the first entry of activity.getPhotos(), which must not be empty. A
     * tap starts a quick meal log with it; a long press offers to delete it.
     */
    private void bindQuickLogCard (final DigestiveCardHolder itemHolder) {
        activity.getLayoutInflater().inflate(R.layout.digestive_assistant_quick_log_container, itemHolder.placeholderContainer);
        itemHolder.placeholderContainer.setVisibility(View.VISIBLE);
        itemHolder.submitButton.setVisibility(View.GONE);
        itemHolder.dismissButton.setVisibility(View.GONE);
        itemHolder.titleText.setVisibility(View.GONE);
        itemHolder.icon.setVisibility(View.GONE);

        // URI and timestamp are captured now for the listeners below.
        List<Photo> photos = activity.getPhotos();
        String recentPhotoURI = photos.get(0).uri;
        long recentTime = photos.get(0).timestamp;

        itemHolder.views.quickLogImage = itemHolder.placeholderContainer.findViewById(R.id.iv_da_quick_log);
        itemHolder.views.weeklyReportIcon = itemHolder.placeholderContainer.findViewById(R.id.iv_da_weekly_report);
        itemHolder.views.quickLogContainer = itemHolder.placeholderContainer.findViewById(R.id.rl_quick_log_container);
        itemHolder.views.quickLogTitle = itemHolder.placeholderContainer.findViewById(R.id.tv_quick_log_title);
        itemHolder.views.quickLogButton = itemHolder.placeholderContainer.findViewById(R.id.btn_da_quick_log);

        itemHolder.cardLayout.setPadding(0,0,0,0);
        itemHolder.card.setRadius(AppUtils.dpToPixels(activity, 35));
        itemHolder.card.setCardBackgroundColor( activity.getApplicationContext().getResources().getColor(R.color.colorBackground));

        itemHolder.views.weeklyReportIcon.setVisibility(View.GONE);

        // A null URI skips loading and leaves the inflated image.
        if (recentPhotoURI != null) {

            Picasso.get().load(recentPhotoURI)
                    .transform(new CircleTransformation())
                    .into(itemHolder.views.quickLogImage);
        }

        itemHolder.placeholderContainer.setOnClickListener(v -> openQuickLog(recentPhotoURI, v));
        // The long press is keyed by the photo's timestamp.
        itemHolder.placeholderContainer.setOnLongClickListener(v -> confirmDeletePhoto(recentTime ,v));
    }

    /**
     * Request code 1, the same as the regular meal log.
     */
    private void openQuickLog (String recentPhotoURI, View v) {
        Intent intent = new Intent(activity, MealLogActivity.class);
        intent.putExtra("is_quick_log", true);
        intent.putExtra("photo", recentPhotoURI);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Returns false, so the long press is not reported as consumed.
     */
    private boolean confirmDeletePhoto (long timestamp, View v) {
        new AlertDialog.Builder(activity).setTitle(R.string.delete_photo).setPositiveButton(R.string.action_yes, (dialog,which) -> onConfirmDeleteMealLog(timestamp, dialog, which)).setNegativeButton(R.string.action_no, (dialog,which) -> onDeleteCancelled(dialog, which)).show();
        return false;
    }




    /**
     * Fades the arrow and 'see more' out over 500 ms, then fades the extra text in, while the
     * container grows from 0 to the text's height plus 16 dp over 1000 ms.
     */
    private void animateSeeMore (DigestiveCardHolder itemHolder, View _v) {
        itemHolder.views.factArrow.animate().alpha(0.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {


                        super.onAnimationEnd(animation);

                    }
                });
        itemHolder.views.seeMoreText.animate().alpha(0.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {


                        // Started only once 'see more' has faded, so the old and new texts do not
                        // overlap.
                        itemHolder.views.extraFactText.animate().alpha(1.0f).setDuration(500);

                        super.onAnimationEnd(animation);

                    }
                });
        // The text is measured at most 85 % of the screen width; 1080 px gives a 918 px limit, so
        // the target height covers its wrapped lines.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        itemHolder.views.extraFactText.measure(View.MeasureSpec.makeMeasureSpec((int) (0.85*(screenWidth)), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, itemHolder.views.extraFactText.getMeasuredHeight()+(int)  AppUtils.dpToPixels(activity, 16)).setDuration(1000);

        valueAnimator.addUpdateListener(animation -> updateChartHeight(itemHolder, animation));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(valueAnimator);
        animatorSet.start();


    }

    /**
     * Sets the height on each animation frame; requestLayout is needed for the new height to take
     * effect.
     */
    private static void updateChartHeight(DigestiveCardHolder itemHolder, ValueAnimator animation) {
        int height = (int) animation.getAnimatedValue();
        itemHolder.views.extraFactContainer.getLayoutParams().height = height;
        itemHolder.views.extraFactContainer.requestLayout();
    }

    private static void noOpClick(View v) {
        //Intentionally does nothing
    }

    /**
     * Collapsing moves the timer row to an 80 dp top margin and hides the details; expanding moves
     * it to 146 dp. Both keep 12 dp sides and 10 dp bottom.
     */
    private void toggleChallengeCard(ChallengeHolder itemHolder, View view) {

        RelativeLayout.LayoutParams upLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(40, view.getContext()));
        RelativeLayout.LayoutParams downLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(40, view.getContext()));

        upLayoutParam.setMargins(dpToPx(12, view.getContext()), dpToPx(80, view.getContext()), dpToPx(12, view.getContext()), dpToPx(10, view.getContext())); // top bottom
        downLayoutParam.setMargins(dpToPx(12, view.getContext()), dpToPx(146, view.getContext()), dpToPx(12, view.getContext()), dpToPx(10, view.getContext()));

        // The up arrow means expanded, so this branch collapses.
        if (itemHolder.arrowResId == R.drawable.ic_arrow_up) { // item expanded // set to collapsed
            itemHolder.arrowResId = R.drawable.ic_arrow_down;

            itemHolder.arrowButton.setImageResource(R.drawable.ic_arrow_down);
            itemHolder.startTime.setVisibility(View.GONE);
            itemHolder.testsRemaining.setVisibility(View.GONE);
            itemHolder.startTimeText.setVisibility(View.GONE);
            itemHolder.testsRemainingText.setVisibility(View.GONE);
            itemHolder.stopTestLayout.setVisibility(View.GONE);
            itemHolder.timerContainer.setLayoutParams(upLayoutParam);

        } else { // item collapsed // set to expanded
            itemHolder.arrowResId = R.drawable.ic_arrow_up;

            itemHolder.arrowButton.setImageResource(R.drawable.ic_arrow_up);
            itemHolder.startTime.setVisibility(View.VISIBLE);
            itemHolder.testsRemaining.setVisibility(View.VISIBLE);
            itemHolder.startTimeText.setVisibility(View.VISIBLE);
            itemHolder.testsRemainingText.setVisibility(View.VISIBLE);
            itemHolder.stopTestLayout.setVisibility(View.VISIBLE);
            itemHolder.timerContainer.setLayoutParams(downLayoutParam);

        }
    }

    /**
     * Each stored result is divided by 10 before colouring. 0.8 is the cut-off, so a stored 8
     * gives 0.8, shown low, and 8.5 gives 0.85, shown high.
     */
    public void bindThresholdRows(
            LinkedHashMap<Integer, Float> foodResults,
            TimelineHolder holder)
    {
        if (foodResults.containsKey(-8)) {
            float result = foodResults.get(-8) / 10f;
            applyLayoutBackground(holder.sorbitolLayout, result);
            applyTickIcon(holder.sorbitolIcon, result);
            applyResultText(holder.sorbitolDate, result);
        }
        if (foodResults.containsKey(-10)) {
            float result = foodResults.get(-10) / 10f;
            applyLayoutBackground(holder.fructoseLayout, result);
            applyTickIcon(holder.fructoseIcon, result);
            applyResultText(holder.fructoseDate, result);
        }

        if (foodResults.containsKey(-7)) {
            float result = foodResults.get(-7) / 10f;
            applyLayoutBackground(holder.inulinLayout, result);
            applyTickIcon(holder.inulinIcon, result);
            applyResultText(holder.inulinDate, result);
        }
        if (foodResults.containsKey(-9)) {
            float result = foodResults.get(-9) / 10f;
            applyLayoutBackground(holder.lactoseLayout, result);
            applyTickIcon(holder.lactoseIcon, result);
            applyResultText(holder.lactoseDate, result);
        }
    }

    /**
     * At or below 0.8 the low background; above it, the high one.
     */
    public void applyLayoutBackground(LinearLayout layout, float r) {
        if (r <= 0.8f) {
            layout.setBackground(
                    activity.getResources().getDrawable(
                            R.drawable.ic_challenge_result_round_background_low));
        } else {
            layout.setBackground(
                    activity.getResources().getDrawable(
                            R.drawable.ic_challenge_result_round_background_high));
        }
    }

    public void applyTickIcon(ImageView tick, float r) {
        if (r <= 0.8f) {
            tick.setImageResource(R.drawable.ic_tick_path_green);
        } else {
            tick.setImageResource(R.drawable.ic_tick_path_red);
        }
    }

    /**
     * Printed with one decimal in the English locale, so 0.42 becomes 'Result: 0.4'.
     */
    public void applyResultText(EditText status, float r) {
        if (r <= 0.8f) {
            status.setTextColor(activity.getResources()
                    .getColor(R.color.meal_low));
        } else {
            status.setTextColor(activity.getResources()
                    .getColor(R.color.high_result));
        }
        status.setTypeface(null, Typeface.BOLD);
		String result = String.format(Locale.ENGLISH, "Result: %.1f", r);
        status.setText(result);
    }

    /**
     * Ids -10 to -7 give fructose, lactose, sorbitol and inulin; any other id leaves the text
     * unchanged.
     */
    public void setNextUpText(final int food_id, final TimelineHolder itemHolder){
        switch (food_id) {
            case -10: itemHolder.nextUpChallenge.setText(
                    activity.getResources().getString(
                            R.string.discovery_stage_next_up,
                            activity.getResources().getString(
                                    R.string.fructose)));
                break;
            case -9: itemHolder.nextUpChallenge.setText(
                    activity.getResources().getString(
                            R.string.discovery_stage_next_up,
                            activity.getResources().getString(
                                    R.string.lactose)));
                break;
            case -8: itemHolder.nextUpChallenge.setText(
                    activity.getResources().getString(
                            R.string.discovery_stage_next_up,
                            activity.getResources().getString(
                                    R.string.sorbitol)));
                break;
            case -7: itemHolder.nextUpChallenge.setText(
                    activity.getResources().getString(
                            R.string.discovery_stage_next_up,
                            activity.getResources().getString(
                                    R.string.inulin)));
                break;
        }
    }

    /**
     * Walks challenges in list order, comparing each with the previous entry's time; the first is
     * compared with a point about three years ahead. An entry earlier than that one overwrites the
     * next-up text and date. Times of days 5, 9 and 7 write 5, skip 9, then write 7.
     */
    public void bindScheduledChallenges(final TimelineHolder itemHolder) {
        int totalChallenges = scheduledChallenges.size();
        // Default locale, giving for example a weekday, a dash and the full month with its day.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE - MMMM d");
        // about three years from now
        long soonestTime = System.currentTimeMillis() + 94670856000L;
        // No challenges hide the next-up row.
        if(totalChallenges==0){
            itemHolder.discoveryCollapsed.setVisibility(View.GONE);
        }else {
            for (int i = 0; i < totalChallenges; i++) {
                ScheduledChallenge challenge = scheduledChallenges.get(i);
                String date = sdf.format(new Date(challenge.scheduled_on));
                if (challenge.scheduled_on < soonestTime) {
                    setNextUpText(challenge.food_id, itemHolder);
                    bindCalendarDate(itemHolder.nextChallengeDate, itemHolder.nextIcon, date);
                }
                soonestTime = challenge.scheduled_on;
            }
        }
    }

    /**
     * The field turns primary-coloured with a calendar icon to mark a scheduled date.
     */
    public void bindCalendarDate(final EditText dateOfChallenge,  final ImageView index, String date){
        dateOfChallenge.setText(String.format("%s", date));
        dateOfChallenge.setTextColor(activity.getResources().getColor(R.color.healthcare_primary));
        index.setImageResource(R.drawable.ic_calendar_blue);
    }



    /**
     * Paints only challenges scheduled after now; later list entries for the same food overwrite
     * earlier ones.
     */
    public void bindScheduledDayColors(final TimelineHolder itemHolder) {
        int totalChallenges = scheduledChallenges.size();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE - MMMM d");
        for (int i = 0; i < totalChallenges; i++) {
            ScheduledChallenge challenge = scheduledChallenges.get(i);
            String date = sdf.format(new Date(challenge.scheduled_on));
            Date scheduledTime= Calendar.getInstance().getTime();
            // True when the challenge time is after the current time.
            boolean hasPassed = new Date(challenge.scheduled_on).after(scheduledTime);
            if(hasPassed) {
                switch (challenge.food_id) {
                    case -10:
                        bindCalendarDate(itemHolder.fructoseDate, itemHolder.fructoseIcon, date);
                        break;
                    case -9:
                        bindCalendarDate(itemHolder.lactoseDate, itemHolder.lactoseIcon, date);
                        break;
                    case -8:
                        bindCalendarDate(itemHolder.sorbitolDate, itemHolder.sorbitolIcon, date);
                        break;
                    case -7:
                        bindCalendarDate(itemHolder.inulinDate, itemHolder.inulinIcon, date);
                        break;
                }
            }
        }
    }


    /**
     * Treats progress_count as a 1-based plan day. position is the day index 0 to 6 within the
     * week and week the 1-based week; count 10 gives position 2, offset 4, week 2. Earlier days of
     * this week get dots 0, 1 or 2, and today gets one of five images from pickCompletionIcon.
     */
    public void bindTimelineProgress (final PlanProgress progress, final TimelineHolder itemHolder) {
        if (progress == null) return;

        int count = progress.progress_count;
        int position = (count - 1) % 7;
        int offset = (int) (6 - position);
        int week = (count + offset) / 7;

        List<Integer> icons = new ArrayList<>();

        LinkedHashMap<Integer, String> answersMap = new LinkedHashMap<>();
        for (Answer answer : answers) {
            answersMap.put(answer.qid, answer.answer);
        }

        // Question 15's answer is the daily meal target, 0 when absent; it must parse as an
        // integer.
        int mealTarget = answersMap.get(15) == null ? 0 : Integer.parseInt(Objects.requireNonNull(answersMap.get(15)));
        // Three tests per target meal: a target of 3 asks for 9.
        int fScoreTarget = mealTarget * 3;
        int symptomLogTarget = 9;

        // Runs once per earlier day of this week, so icons holds position entries, index 0 being
        // day one.
        for (int i = 0; i < position; i++) {
            int resourceId;

            // Past days come from dailyCards.get(position - i): cards are newest first, so day one
            // is position cards after index 0. The list needs at least position + 1 cards.
            DailyCard card = dailyCards.get(position - i);

            // 0 when no tests, symptoms or scores exist and at most one meal; 2 when every target
            // is met and meals exceed the target; 1 otherwise.
            if (card.f_scores.size() < 1 && card.symptom_logs.size() < 1 && card.stress_score == -1 && card.sleep_score == -1 && card.food_logs.size() <= 1) {
                resourceId = 0;
            } else if (card.f_scores.size() >= fScoreTarget && card.symptom_logs.size() >= symptomLogTarget && card.stress_score != -1 && card.sleep_score != -1 && card.food_logs.size() > mealTarget) {
                resourceId = 2;
            } else {
                resourceId = 1;
            }

            icons.add(resourceId);
        }

        // Today's image is taken from the card at index 0.
        int day = pickCompletionIcon(dailyCards.get(0), mealTarget, fScoreTarget, symptomLogTarget);
        // Set the current week's progress ui
        switch (position) {
            case 0 :
                setFirstDayDot(itemHolder, day);
                break;
            case 1 :
                setSecondDayTimeline(itemHolder, day);
                setDayOneDot(itemHolder, icons.get(0));
                break;
            case 2 :
                setThirdDayTimeline(itemHolder, day);
                setDayOneDot(itemHolder, icons.get(0));
                setDayTwoDot(itemHolder, icons.get(1));
                break;
            case 3 :
                setFourthDayTimeline(itemHolder, day);
                setDayOneDot(itemHolder, icons.get(0));
                setDayTwoDot(itemHolder, icons.get(1));
                setDayThreeDot(itemHolder, icons.get(2));
                break;
            case 4 :
                setFifthDayTimeline(itemHolder, day);
                setDayOneDot(itemHolder, icons.get(0));
                setDayTwoDot(itemHolder, icons.get(1));
                setDayThreeDot(itemHolder, icons.get(2));
                setDayFourDot(itemHolder, icons.get(3));
                break;
            case 5 :
                setSixthDayTimeline(itemHolder, day);
                setDayOneDot(itemHolder, icons.get(0));
                setDayTwoDot(itemHolder, icons.get(1));
                setDayThreeDot(itemHolder, icons.get(2));
                setDayFourDot(itemHolder, icons.get(3));
                setDayFiveDot(itemHolder, icons.get(4));
                break;
            case 6 :
                setSeventhDayTimeline(itemHolder, day);
                setDayOneDot(itemHolder, icons.get(0));
                setDayTwoDot(itemHolder, icons.get(1));
                setDayThreeDot(itemHolder, icons.get(2));
                setDayFourDot(itemHolder, icons.get(3));
                setDayFiveDot(itemHolder, icons.get(4));
                setSixthDayDot(itemHolder, icons.get(5));
        }
        //Set the current week's title and icon and set Challenge expanded or not
        switch (week) {
            // Weeks 1 and 2 show the timeline with a tutorial link; week 3 also shows the
            // challenge list. Any other week keeps the layout as inflated.
            case 1 :
                itemHolder.title.setText("BASELINE STAGE");
                itemHolder.icon.setImageResource(R.drawable.ic_baseline_black);
                itemHolder.scheduleChallenges.setVisibility(View.GONE); // Hide Challenges
                itemHolder.timelineLayout.setVisibility(View.VISIBLE); // Show reminder and learn about Challenges
                itemHolder.discoveryCollapsed.setVisibility(View.GONE); // Hide Next up layout
                itemHolder.hideButton.setVisibility(View.GONE);
                itemHolder.showMoreButton.setVisibility(View.GONE);
                itemHolder.nextTutorialButton.setVisibility(View.VISIBLE);


                // bindTutorialLink is called again to build the text; it returns the same name and
                // rewires the same listener.
                if(bindTutorialLink(itemHolder).equals("")){
                    itemHolder.nextTutorialButton.setVisibility(View.GONE);
                }
                else {
                    itemHolder.nextTutorialButton.setText(activity.getResources().getString(R.string.discovery_stage_next_tutorial, bindTutorialLink(itemHolder)));
                    itemHolder.nextTutorialButton.setPaintFlags(itemHolder.nextTutorialButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }

                break;
            case 2 :
                itemHolder.title.setText("RESET STAGE");
                itemHolder.icon.setImageResource(R.drawable.ic_reset_black);
                itemHolder.scheduleChallenges.setVisibility(View.GONE); // Hide Challenges
                itemHolder.timelineLayout.setVisibility(View.VISIBLE); // Show reminder and learn about Challenges
                itemHolder.discoveryCollapsed.setVisibility(View.GONE); // Hide Next up layout
                itemHolder.hideButton.setVisibility(View.GONE);
                itemHolder.showMoreButton.setVisibility(View.GONE);
                itemHolder.nextTutorialButton.setVisibility(View.VISIBLE);

                if(bindTutorialLink(itemHolder).equals("")){
                    itemHolder.nextTutorialButton.setVisibility(View.GONE);
                }
                else {
                    itemHolder.nextTutorialButton.setText(activity.getResources().getString(R.string.discovery_stage_next_tutorial, bindTutorialLink(itemHolder)));
                    itemHolder.nextTutorialButton.setPaintFlags(itemHolder.nextTutorialButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
                break;
            case 3 :
                itemHolder.title.setText("DISCOVERY STAGE");
                itemHolder.icon.setImageResource(R.drawable.ic_discovery_black);
                itemHolder.scheduleChallenges.setVisibility(View.VISIBLE); // Show Challenges
                itemHolder.timelineLayout.setVisibility(View.VISIBLE); // Show reminder and learn about Challenges
                itemHolder.discoveryCollapsed.setVisibility(View.GONE); // Hide Next up layout
                itemHolder.nextTutorialButton.setVisibility(View.GONE);
                break;
        }

        // The stage title opens the reminders screen.
        itemHolder.title.setOnClickListener(v -> openUserFragment(v));
    }

    private void openUserFragment(View v) {
        ReminderTabFragment2 userFragment = new ReminderTabFragment2();
        activity.displayFragment(userFragment, "UserFragment",true);

    }


    /**
     * Maps the stored 'Tutorial ended' value to the next tutorial, wires the button to open it and
     * returns its display name. Any other value, including the missing default -1, returns an
     * empty string and leaves the listener as it was.
     */
    public String bindTutorialLink( final TimelineHolder itemHolder) {
        String tutorialToOpen = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        int tutorial = preferences.getInt("Tutorial ended", -1);
        if (tutorial == 1 || tutorial == 7) {
            itemHolder.nextTutorialButton.setOnClickListener(v -> openReminderTutorial(preferences, v));
            tutorialToOpen = "Reminder Tutorial";
        } else if (tutorial == 3) {
            itemHolder.nextTutorialButton.setOnClickListener(v -> openSymptomTutorial(preferences, v));
            tutorialToOpen = "Symptom Tutorial";
        } else if (tutorial == 4 || tutorial == 5 ) {
            itemHolder.nextTutorialButton.setOnClickListener(v -> openPhotoTutorial(preferences, v));
            tutorialToOpen = "Photo Logging";
        } else if (tutorial == 6) {
            itemHolder.nextTutorialButton.setOnClickListener(v -> openStressTutorial(preferences, v));
            tutorialToOpen = "Stress Tutorial";
        } else if (tutorial == 9) {
            itemHolder.nextTutorialButton.setOnClickListener(v -> openPoopTutorial(preferences, v));
            tutorialToOpen = "Poop Tutorial";
        }else if (tutorial == 12){
            itemHolder.nextTutorialButton.setOnClickListener(v -> openBreathTutorial(preferences, v));
            tutorialToOpen = "Breath Tutorial";
        }

        return tutorialToOpen;
    }


    /**
     * Each tutorial opener sets the same 'tutorial flow boolean' before starting its activity.
     */
    private void openReminderTutorial(SharedPreferences preferences, View _v) {
        preferences.edit().putBoolean("tutorial flow boolean", true).apply();
        Intent intent =  new Intent(activity, Reminders6WPActivity.class);
        activity.startActivity(intent);
    }

    private void openSymptomTutorial(SharedPreferences preferences, View _v) {
        preferences.edit().putBoolean("tutorial flow boolean", true).apply();
        Intent intent =  new Intent(activity, LogSymptom6WPActivity.class);
        activity.startActivity(intent);
    }

    private void openPhotoTutorial(SharedPreferences preferences, View _v) {
        preferences.edit().putBoolean("tutorial flow boolean", true).apply();
        Intent intent =  new Intent(activity, PhotoLogging6WPActivity.class);
        activity.startActivity(intent);
    }

    private void openStressTutorial(SharedPreferences preferences, View _v) {
        preferences.edit().putBoolean("tutorial flow boolean", true).apply();
        Intent intent =  new Intent(activity, LogStress6WPActivity.class);
        activity.startActivity(intent);
    }
    private void openPoopTutorial(SharedPreferences preferences, View _v) {
        preferences.edit().putBoolean("tutorial flow boolean", true).apply();
        Intent intent =  new Intent(activity, LogPoop6WPActivity.class);
        activity.startActivity(intent);
    }
    private void openBreathTutorial(SharedPreferences preferences, View _v) {
        preferences.edit().putBoolean("tutorial flow boolean", true).apply();
        Intent intent =  new Intent(activity, LogBreath6WPActivity.class);
        activity.startActivity(intent);
    }

    /**
     * -1 is the colour int 0xFFFFFFFF, opaque white, used only when the day shows the complete
     * image.
     */
    public void setFirstDayDot (final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position1.setImageResource(resourceId); // First Day
        if(resourceId == R.drawable.ic_6wp_complete_day){
            itemHolder.dayNumber.setTextColor(-1);
        }
    }
    /**
     * The day label goes to the dot's left edge plus 120 px, and each later day adds another 120
     * (30 * 4 per step): day 3 is +240 and day 6 is +600.
     */
    private void setSecondDayTimeline(final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position2.setImageResource(resourceId);
        itemHolder.dayNumber.setX(itemHolder.position2.getLeft() + (int) (30 * 4f));
        itemHolder.dayNumber.setText(activity.getResources().getString(R.string.timeline_6wp_day2));
        itemHolder.dayNumber.setTextColor(activity.getResources().getColor(R.color.healthcare_primary));
    } // Second Day
    /**
     * Day dots take a 0, 1 or 2 level and convert it to a drawable through getDotDrawable.
     */
    private void setDayOneDot(final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position1.setImageResource(getDotDrawable(resourceId));
    } // Day 1
    private void setThirdDayTimeline(final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position3.setImageResource(resourceId);
        itemHolder.dayNumber.setX(itemHolder.position3.getLeft() + (int) (30 * 4f * 2));
        itemHolder.dayNumber.setText(activity.getResources().getString(R.string.timeline_6wp_day3));
        itemHolder.dayNumber.setTextColor(activity.getResources().getColor(R.color.healthcare_primary));
    } // Third Day
    private void setDayTwoDot(final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position2.setImageResource(getDotDrawable(resourceId));
    }
    private void setFourthDayTimeline(final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position4.setImageResource(resourceId);
        itemHolder.dayNumber.setX(itemHolder.position4.getLeft() + (int) (30 * 4f * 3));
        itemHolder.dayNumber.setText(activity.getResources().getString(R.string.timeline_6wp_day4));
        itemHolder.dayNumber.setTextColor(activity.getResources().getColor(R.color.healthcare_primary));
    }
    private void setDayThreeDot(final TimelineHolder itemHolder, int resourceId){
        itemHolder.position3.setImageResource(getDotDrawable(resourceId));
    }
    private void setFifthDayTimeline(final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position5.setImageResource(resourceId);
        itemHolder.dayNumber.setX(itemHolder.position5.getLeft() + (int) (30 * 4f * 4));
        itemHolder.dayNumber.setText(activity.getResources().getString(R.string.timeline_6wp_day5));
        itemHolder.dayNumber.setTextColor(activity.getResources().getColor(R.color.healthcare_primary));
    } // Fifth Day
    private void setDayFourDot(final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position4.setImageResource(getDotDrawable(resourceId));
    }
    private void setSixthDayTimeline(final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position6.setImageResource(resourceId);
        itemHolder.dayNumber.setX(itemHolder.position6.getLeft() + (int) (30 * 4f * 5));
        itemHolder.dayNumber.setText(activity.getResources().getString(R.string.timeline_6wp_day6));
        itemHolder.dayNumber.setTextColor(activity.getResources().getColor(R.color.healthcare_primary));
    } // Sixth Day
    private void setDayFiveDot(final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position5.setImageResource(getDotDrawable(resourceId));
    }
    private void setSixthDayDot(final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position6.setImageResource(getDotDrawable(resourceId));
    }
    /**
     * Day 7 uses a fixed 740 px offset instead of the 120-per-day pattern.
     */
    public void setSeventhDayTimeline(final TimelineHolder itemHolder, int resourceId) {
        itemHolder.position7.setImageResource(resourceId);
        itemHolder.dayNumber.setX(itemHolder.position7.getLeft() + 740);
        itemHolder.dayNumber.setText(activity.getResources().getString(R.string.timeline_6wp_day7));
        itemHolder.dayNumber.setTextColor(activity.getResources().getColor(R.color.healthcare_primary));
    }
    public void setImageRes(ImageView imageView, int resourceId) {
        imageView.setImageResource(resourceId);
    } //timeline progress bar
    /**
     * Sets the complete image and white day text together.
     */
    public void setCompleteDayDot(final TimelineHolder itemHolder) {
        itemHolder.position1.setImageResource(R.drawable.ic_6wp_complete_day); // First Day
        itemHolder.dayNumber.setTextColor(activity.getResources().getColor(R.color.white));
    }

    /**
     * Levels 0, 1 and 2 map to empty, incomplete and complete dots; any other value shows empty.
     */
    public int getDotDrawable(int resourceId) {
        switch (resourceId) {
            case 0:
                return R.drawable.ic_6wp_empty_dot_past_day;
            case 1:
                return R.drawable.ic_6wp_incomplete_dot;
            case 2:
                return R.drawable.ic_6wp_complete_dot;
            default:
                return R.drawable.ic_6wp_empty_dot_past_day;
        }
    }

    /**
     * Tiers are checked top down. Complete needs sleep, stress and every target; 75 needs sleep,
     * stress and half of each target by integer division; 50 needs sleep, stress and at least one
     * of each; empty needs nothing logged at all; anything else is 25. Targets 9, 9, 3 with 5
     * tests, 4 symptoms, 1 meal and both scores give halves 4, 4, 1, so 75.
     */
    private int pickCompletionIcon(DailyCard card, int mealTarget, int fScoreTarget, int symptomLogTarget) {
        boolean hasSleep = card.sleep_score != -1;
        boolean hasStress = card.stress_score != -1;
        int fScoreCount = card.f_scores.size();
        int symptomCount = card.symptom_logs.size();
        int mealCount = card.food_logs.size();

        if (hasSleep && hasStress && fScoreCount >= fScoreTarget && symptomCount >= symptomLogTarget && mealCount >= mealTarget) {
            return R.drawable.ic_6wp_complete_day;
        }
        if (hasSleep && hasStress && fScoreCount >= fScoreTarget / 2 && symptomCount >= symptomLogTarget / 2 && mealCount >= mealTarget / 2) {
            return R.drawable.ic_6wp_75_day;
        }
        if (hasSleep && hasStress && fScoreCount > 0 && symptomCount > 0 && mealCount > 0) {
            return R.drawable.ic_6wp_50_day;
        }
        if (!hasSleep && !hasStress && fScoreCount <= 0 && symptomCount <= 0 && mealCount <= 0) {
            return R.drawable.ic_6wp_empty_day;
        }

        return R.drawable.ic_6wp_25_day;
    }

    public boolean hasReachedEnd() {
        return hasReachedEnd;
    }

    public void maybeBumpProgress(final PlanProgress planProgress, final PlanDataStore planDataStore) {
        if (planProgress == null) return;

        long startOfToday = AppUtils.startOfDay(System.currentTimeMillis());

        // Compared by day starts, so the time of day of active_on does not matter.
        long lastActiveOn = AppUtils.startOfDay(planProgress.active_on);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int.
        long declaredOnDay = lastActiveOn + 24 * 60 * 60 * 1000;

        // Returns while the day after active_on's day is still later than today. active_on
        // yesterday at any hour allows the bump; active_on today does not.
        if (declaredOnDay > startOfToday) return;

        // Saved, uploaded and the day-progress preference reset, all before tutorials are flagged.
        int newCount = planProgress.progress_count + 1;
        planProgress.setProgress_count(newCount);
        planProgress.setLast_active_on(startOfToday);
        planDataStore.insertProgress(planProgress, false);
        planDataStore.uploadAllPlanData(); // sync progress
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        preferences.edit().putInt("6wdp day progress", 0).apply();

        // Counts 2, 3, 8, 12 and 15 store which tutorial to show next; other counts store nothing.
        switch (newCount) {
            //check for progress count and set the tutorial
            case 3:
                preferences.edit().putBoolean("show tutorial boolean",true).apply();//open tutorial on mainActivity
                preferences.edit().putInt("tutorial to show",3).apply();
                break;
            case 8:
                preferences.edit().putBoolean("show tutorial boolean",true).apply();//open tutorial on mainActivity
                preferences.edit().putInt("tutorial to show",8).apply();
                break;
            case 12:
                preferences.edit().putBoolean("show tutorial boolean",true).apply();//open tutorial on mainActivity
                preferences.edit().putInt("tutorial to show",12).apply();
                break;
            case 15:
                preferences.edit().putBoolean("show tutorial boolean",true).apply();//open tutorial on mainActivity
                preferences.edit().putInt("tutorial to show",15).apply();
                break;
            case 2:
                preferences.edit().putBoolean("show tutorial boolean",true).apply();//open tutorial on mainActivity
                preferences.edit().putInt("tutorial to show",2).apply();
                break;
        }
    }

    /**
     * Scales by densityDpi over 160 and rounds: 40 dp at 480 dpi gives 120 px.
     */
    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Scales by density and adds 0.5 before truncating: 18 dp at 2.75 gives 49.5 + 0.5 = 50 px.
     */
    public static int dpToPixels(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Maps progress 0 to 20 onto scores 0 to 10 in steps of 0.5: 13 gives 6.5.
     */
    private float sliderToScore(int progress) {
        float min = 0, max = 10;
        float sliderMax = 20;
        float ratio = max / sliderMax;
        return progress * ratio + min;
    }

    /**
     * 125,400 ms gives 125 s, shown as '2m 5s'.
     */
    private String formatDuration(long durationRemaining) {
        String format = "%dm %ds";
        // The cast to int happens before dividing, so the duration must fit in int milliseconds,
        // under about 24.8 days.
        int duration = (int) durationRemaining / 1000;
        int m = duration / 60;
        int s = duration % 60;
        return String.format(Locale.ENGLISH, format, m, s);
    }

    /**
     * Refreshing redraws the card the long press left behind.
     */
    private void onDeleteCancelled(DialogInterface _d, int which) {
        activity.refreshCurrentFragment();
    }

    /**
     * Deletes the photo by timestamp, then refreshes so the quick-log card drops it.
     */
    private void onConfirmDeleteMealLog(final long timestamp, DialogInterface _d, int which) {
        MealDatabase db=new MealDatabase(activity);
        db.deletePhoto(timestamp);
        activity.refreshCurrentFragment();
    }

    /**
     * Collapses the challenge list into the next-up row, rebuilt from scheduledChallenges each
     * time.
     */
    private void onShowMoreClick(TimelineHolder itemHolder, View _v){
        itemHolder.scheduleChallenges.setVisibility(View.GONE); // Hide Challenges
        itemHolder.hideButton.setVisibility(View.GONE);
        itemHolder.showMoreButton.setVisibility(View.VISIBLE);
        itemHolder.discoveryCollapsed.setVisibility(View.VISIBLE);
        bindScheduledChallenges(itemHolder);
    }

    /**
     * Restores the full challenge list and hides the next-up row.
     */
    private static void hideDetails(TimelineHolder itemHolder, View _v) {
        itemHolder.scheduleChallenges.setVisibility(View.VISIBLE); // Show Challenges
        itemHolder.hideButton.setVisibility(View.VISIBLE);
        itemHolder.showMoreButton.setVisibility(View.GONE);
        itemHolder.discoveryCollapsed.setVisibility(View.GONE);

    } private static void noOpDialogCancel(DialogInterface _d, int which) {}

    /**
     * Cancels the pending delete sync, reinserts the log with a true flag and recreates each
     * cancelled reminder at its recorded fire time.
     */
    private void onMealUndo(MealLogAdapter2 deleteLoader, MealLog mealLog, List<Long> reminders, View _v) {
    deleteLoader.cancel();
    MealDatabase mealRepo = new MealDatabase(activity);
    mealRepo.insertMealLog(mealLog, true);
    // the cancelled breath reminders are scheduled again
    for (long fireTime : reminders) {
        new NotificationAdapter(activity).createBreathReminder(fireTime);
    }
    activity.refreshCurrentFragment();
}

    /**
     * Cancels the pending delete sync, then reinserts the test record kept from the delete.
     */
    private void onTestUndo(BreathUndoManager deleteLoader, BreathTestRepository testRepo, Test test, View _v) {
        deleteLoader.cancel();
        testRepo.insertTest(test);
        activity.refreshCurrentFragment();
    }

    /**
     * Cancels the pending delete and re-adds the pair, position and position minus duration, at
     * the end of the lists before restoring the stored period.
     */
    private void onPeriodUndo(PeriodLogDeleter deletion, int position, DailyCard card, View _v) {
        deletion.cancel();
        periodStarts.add(position);
        periodOffsets.add(position - card.period.duration);
        notifyDataSetChanged();

        PeriodLogAdapter periodLoader = new PeriodLogAdapter(activity);
        periodLoader.insertPeriod(getUserId(), card.period.created_on, card.period.pertains_to, card.period.duration);
    }

    /**
     * Acts on the current cardType, then initialises notifications and logs the press. The rating
     * card returns early from each of its steps after doing its own logging, so the shared tail
     * never runs for it.
     */
    private void onCardOkClick(Context context, DigestiveCardHolder itemHolder, HashMap<String, Object> map, String cardName, Bundle bundle, View _v) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch (cardType) {
            case 1:
                openMealLog();
                break;
            case 3:
                logSleep(itemHolder.views.seekBar.getProgress());
                // Only at walkthrough step 1 with user progress 4 does the walkthrough move to
                // step 2 and open the second sleep-log screen.
                if (preferences.getInt("6wp walkthrough steps", 0) == 1 && activity.getUserProgress() == 4) {
                    preferences.edit().putInt("6wp walkthrough steps", 2).apply();
                    openSleepLogActivity();
                }
                ReviewPrompter.getInstance(activity).onAppOpened();
                // These flags are written after logging sleep and before dismissing, so
                // onCardDismissed's own writes for type 3 follow them.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("digestive assistant sleep trend", true).apply();
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("digestive assistant sleep blog card", true).apply();
                onCardDismissed();
                break;
            case 4:
                logStress(itemHolder.views.seekBar.getProgress());
                ReviewPrompter.getInstance(activity).onAppOpened();
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("digestive assistant stress trend", true).apply();
                onCardDismissed();
                break;
            case 5:
                // A found breakfast is relogged directly; otherwise the meal log opens.
                if (pendingMeal != null) {
                    logExistingMeal();
                } else {
                    openMealLog();
                }
                break;
            // Trend cards only dismiss and refresh the trends view.
            case 6:
            case 7:
            case 8:
            case 12:
                onCardDismissed();
                if (activity.homeFragment != null) {
                    activity.homeFragment.refreshTrends();
                }
                break;
            case 9:
                // Dismissing first runs onCardDismissClick, which stores the preparation flag and
                // refreshes; the OK button then only stores that flag.
                itemHolder.dismissButton.callOnClick();
                itemHolder.submitButton.setOnClickListener(v -> markChallengePrepShown(preferences, v));
                break;
            case 10:
                // The event label carries the step the user was on when tapping.
                map.put("Digestive Assistant Type", cardName + " " + feedbackState.toString());
                switch (feedbackState) {
                    case STAR_RATING:
                        if (starRating >= 4) { // 4-5 stars // ask to rate on playstore
                            feedbackState = FeedbackState.ASK_TO_RATE_ON_PLAYSTORE;
                        } else { // 1-3 stars  // ask for feedback
                            feedbackState = FeedbackState.ASK_FOR_FEEDBACK;
                        }
                        updateFeedbackView(itemHolder);
                        // Stepping to the next state stops here, so the card stays for its next
                        // step.
                        NotificationScheduler.initAll(activity);
                        IntercomClient.getInstance(activity.getApplication()).logEventWithData("Pressed OK Button in Digestive Assistant Card", map);
                        AnalyticsLogger.logEventWithParams("pressed_primary_digestive_assistant", bundle);
                        return; // keep the card for the next step
                    case ASK_TO_RATE_ON_PLAYSTORE:
                        String appPackageName = activity.getPackageName();
                        try {
                            // The store app's market scheme first; the web listing when no app
                            // handles it.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        // The review carries the stars and an empty text.
                        UserReview review = new UserReview(System.currentTimeMillis(), starRating, "");
                        ReviewPrompter.getInstance(activity).sendReview(review); // send review
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("ask for review count", 3).apply(); // don't ask again
                        showThanksToast();
                        onCardDismissed();
                        break;
                    case ASK_FOR_FEEDBACK:
                        // The dialog gets the chosen stars; saving it goes through saveUserReview.
                        FeedbackDialog dialog = new FeedbackDialog();
                        dialog.rating = starRating;
                        dialog.setListener(review1 -> saveUserReview(review1));
                        AppUtils.showDialogFragment(activity, dialog);
                        break;
                }
                NotificationScheduler.initAll(activity);
                IntercomClient.getInstance(activity.getApplication()).logEventWithData("Pressed OK Button in Digestive Assistant Card", map);
                AnalyticsLogger.logEventWithParams("pressed_primary_digestive_assistant", bundle);
                return;
            // Logs the recent symptom at the slider's score, then dismisses.
            case 11:
                logSymptom(itemHolder.views.seekBar.getProgress(), activeSymptom);
                ReviewPrompter.getInstance(activity).onAppOpened();
                onCardDismissed();
                break;
            case 13:
                // open url
                preferences.edit().putInt("digestive assistant show sleep blog count", 3).apply();
                // The show count is set to 3 first; onCardDismissed then reads 3 and stores 4.
                CustomTabsIntent.Builder builder1 = new CustomTabsIntent.Builder();
                builder1.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
                builder1.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                builder1.setToolbarColor(ContextCompat.getColor(activity, R.color.healthcare_primary));
                builder1.setShowTitle(true);
                builder1.build().launchUrl(activity, Uri.parse("https://blog.example/sleep-your-microbiome"));
                onCardDismissed();
                break;
            case 14:
                // open url
                preferences.edit().putInt("digestive assistant show stress blog count", 3).apply();
                // Sets the stress blog count to 3 the same way, and after the page opens a dialog
                // offers to log stress.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
                builder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                builder.setToolbarColor(ContextCompat.getColor(activity, R.color.healthcare_primary));
                builder.setShowTitle(true);
                builder.build().launchUrl(activity, Uri.parse("https://blog.example/why-you-should-track-your-stress-levels/"));
                // prompt to log stress
                showLogStressDialog(context);
                onCardDismissed();
                break;
            case 15:
                // open url
                preferences.edit().putInt("digestive assistant show sleep tracking blog count", 3).apply();
                // Same pattern for the sleep-tracking blog, followed by the log-sleep dialog.
                CustomTabsIntent.Builder builder2 = new CustomTabsIntent.Builder();
                builder2.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
                builder2.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                builder2.setToolbarColor(ContextCompat.getColor(activity, R.color.healthcare_primary));
                builder2.setShowTitle(true);
                builder2.build().launchUrl(activity, Uri.parse("https://blog.example/why-you-should-track-your-sleep/"));
                // prompt to log sleep
                showLogSleepDialog(context);
                onCardDismissed();
                break;
            case 16:
                // After the fourth label the card is dismissed, which advances the index once
                // more.
                if (factShown) {
                    factShown = false;
                    onCardDismissed();
                    Toast.makeText(activity, activity.getString(R.string.toast_fact_card_enough) + "🤓", Toast.LENGTH_LONG).show();
                }
                else {
                    // The last fact dismisses with a final toast instead of advancing.
                    if (isLastFact) {
                        onCardDismissed();
                        Toast.makeText(activity, activity.getString(R.string.toast_fact_card_final), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Advances the stored index by one; 5 becomes 6.
                        int factFetchPosition = Integer.parseInt(AppUtils.getStoredValue(activity, 3));
                        factFetchPosition = factFetchPosition + 1;
                        AppUtils.setStoredValue(activity, 3, String.valueOf(factFetchPosition));
                        // the card keeps its type: a new view type makes the next fact's holder
                        changeCount++;
                        activity.refreshCurrentFragment();
                    }
                }
                break;
            // Opens the questionnaire in a custom tab, then dismissal records the time in 'last jh
            // questionnaire'.
            case 17:
                CustomTabsIntent.Builder builder3 = new CustomTabsIntent.Builder();
                builder3.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
                builder3.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                builder3.setToolbarColor(ContextCompat.getColor(activity, R.color.healthcare_primary));
                builder3.setShowTitle(true);
                builder3.build().launchUrl(activity, Uri.parse("https://forms.example/questionnaire"));
                onCardDismissed();
                break;
        }
        // Shared tail for every type but the rating card.
        NotificationScheduler.initAll(activity);

        IntercomClient.getInstance(activity.getApplication()).logEventWithData("Pressed OK Button in Digestive Assistant Card", map);
        AnalyticsLogger.logEventWithParams("pressed_primary_digestive_assistant", bundle);
    }

    /**
     * Logs the same event name as the primary button for the event client and a secondary event
     * for AnalyticsLogger; only types 11, 5 and 16 act.
     */
    private void onCardSecondaryClick(HashMap<String, Object> map, Bundle bundle, View _v) {
        IntercomClient.getInstance(activity.getApplication()).logEventWithData("Pressed OK Button in Digestive Assistant Card", map);
        AnalyticsLogger.logEventWithParams(("pressed_secondary_digestive_assistant"), bundle);
        // Types 11 and 16 dismiss; type 5 opens a blank meal log and keeps the card.
        switch (cardType) {
            case 11:
                onCardDismissed();
                AnalyticsLogger.logEvent("Pressed Log Symptom From Card");
                AnalyticsLogger.logEvent("pressed_log_symptom_card");
                AppUtils.openLogTab(activity, 8, 0);
                break;
            case 5:
                openMealLog();
                break;
            case 16:
                onCardDismissed();
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("digestive assistant show fact cards", false).apply();
                break;
        }
    }

    /**
     * Writes the per-type preference that hides or delays this card, then asks the activity to
     * refresh. Which card appears next is decided by the activity through getNextDigestiveTipId.
     */
    private void onCardDismissed() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        switch (cardType) {
            case 3:
                // Sleep stores a dismiss time and enables the sleep-tracking blog.
                preferences.edit().putLong("digestive assistant dismiss time", System.currentTimeMillis()).apply();
                preferences.edit().putBoolean("digestive assistant sleep tracking blog card", true).apply();
                break;
            case 4:
                preferences.edit().putLong("digestive assistant dismiss time", System.currentTimeMillis()).putBoolean("digestive assistant stress blog card", true).apply();
                break;
            case 1:
                preferences.edit().putBoolean("digestive assistant high score", false).apply();
                break;
            case 5:
                preferences.edit().putLong("digestive assistant breakfast dismiss time", System.currentTimeMillis()).apply();
                break;
            case 8:
                preferences.edit().putBoolean("digestive assistant breath amm", false).apply();
                break;
            case 6:
                preferences.edit().putBoolean("digestive assistant sleep trend", false).apply();
                break;
            case 7:
                preferences.edit().putBoolean("digestive assistant stress trend", false).apply();
                break;
            case 10:
                // The count goes up by one per dismissal; after a store rating or feedback it goes
                // from 3 to 4.
                int askForReviewCount = preferences.getInt("ask for review count", 0);
                preferences.edit().putBoolean("ask for review", false).putInt("ask for review count", askForReviewCount + 1).apply();
                break;
            case 13:
                // The count, the card flag and the dismiss time go in one edit.
                int showBlogCount = preferences.getInt("digestive assistant show sleep blog count", 0);
                preferences.edit().putBoolean("digestive assistant sleep blog card", false).putInt("digestive assistant show sleep blog count", showBlogCount + 1).putLong("digestive assistant blog dismiss time", System.currentTimeMillis()).apply();
                break;
            case 14:
                int showBlogCount2 = preferences.getInt("digestive assistant show stress blog count", 0);
                preferences.edit().putInt("digestive assistant show stress blog count", showBlogCount2 + 1).putBoolean("digestive assistant stress blog card", false).apply();
                break;
            case 15:
                int showBlogCount3 = preferences.getInt("digestive assistant show sleep tracking blog count", 0);
                preferences.edit().putInt("digestive assistant show sleep tracking blog count", showBlogCount3 + 1).putBoolean("digestive assistant sleep tracking blog card", false).apply();
                break;
            case 11:
                preferences.edit().putBoolean("digestive assistant symptom follow up", false).apply();
                break;
            case 9:
                preferences.edit().putBoolean("digestive assistant challenge preparation", true).apply();
                break;
            case 12:
                preferences.edit().putBoolean("digestive assistant poop average", false).apply();
                break;
            case 16:
                // Dismissal advances the fact index, so the next fact card shows the following
                // fact.
                int factFetchPosition = Integer.parseInt(AppUtils.getStoredValue(activity, 3));
                factFetchPosition = factFetchPosition + 1;
                AppUtils.setStoredValue(activity, 3, String.valueOf(factFetchPosition));
                preferences.edit().putLong("digestive assistant fact dismiss time", System.currentTimeMillis()).apply();
                break;
            case 17:
                // commit writes synchronously, unlike the apply calls above.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("last jh questionnaire", System.currentTimeMillis()).commit();
        }
        // Runs for every type, including those without a case above.
        activity.refreshCurrentFragment();
    }

    /**
     * For the rating card, the star step only shows a toast, while later steps send a review with
     * the chosen stars and empty text. Trend cards show a 2 s hint under the trends button before
     * dismissal runs.
     */
    private void onCardDismissClick(HashMap<String, Object> map, String cardName, View _v) {
        if (cardType == 10){
            map.put("Digestive Assistant Type", cardName + " " + feedbackState.toString());
            if (feedbackState==FeedbackState.STAR_RATING){ // button will read 'change mind'
                Toast.makeText(activity, R.string.feedback_change_of_mind, Toast.LENGTH_LONG).show();
            }else{ // send review
                UserReview review = new UserReview(System.currentTimeMillis(), starRating, "");
                ReviewPrompter.getInstance(activity).sendReview(review);
            }
        } else if (cardType == 12 || cardType == 6 || cardType == 7) {
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            Balloon balloon= new Balloon.Builder(CustomApplication.getAppContext()).setArrowSize(15).setArrowOrientation(com.skydoves.balloon.ArrowOrientation.TOP).
                    setTextSize(16f).setCornerRadius(5f).setPadding(7).setText(activity.getResources().getString(R.string.highligh_trends)).setArrowPosition(0.5f).
                    setTextColor(ContextCompat.getColor(CustomApplication.getAppContext(), R.color.white)).setBackgroundColor(ContextCompat.getColor(CustomApplication.getAppContext(), R.color.healthcare_primary)).setBalloonAnimation(BalloonAnimation.FADE).
                    setAutoDismissDuration(2000).setDismissWhenClicked(true).build();
            // homeFragment must be non-null here; the hint is shifted right by a quarter of the
            // screen width.
            balloon.showAlignBottom(activity.homeFragment.trendsButton,screenWidth/4,0);
        }
        IntercomClient.getInstance(activity.getApplication()).logEventWithData("Pressed Dismiss Button in Digestive Assistant Card", map);
        onCardDismissed();
    }

    /**
     * Opened with no animation and request code 1.
     */
    private void openSleepLogActivity(){
        Intent intent= new Intent(activity,LogSleep6WPPart2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent,1);
    }



    /**
     * Sends the dialog's review, sets the count to 3 and dismisses; dismissal then raises the
     * count to 4 and clears 'ask for review'.
     */
    private void saveUserReview(UserReview review) {
        ReviewPrompter.getInstance(activity).sendReview(review);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("ask for review count", 3).apply();
        showThanksToast();
        onCardDismissed();
    }

    private void showThanksToast() {
        Toast.makeText(activity, R.string.feedback_thank_user, Toast.LENGTH_LONG).show();
    }

    /**
     * The title is first set from starRating, then the star step resets it to the original, so
     * only the store and feedback steps keep the star-count title.
     */
    private void updateFeedbackView(DigestiveCardHolder itemHolder) {
        // With 1 star the singular title is used; any other value goes into the plural template,
        // including -1.
        if (starRating==1){
            itemHolder.titleText.setText(R.string.digestive_assistant_title_feedback_with_star);
        } else {
            itemHolder.titleText.setText(String.format(activity.getResources().getString(R.string.digestive_assistant_title_feedback_with_stars), starRating));
        }
        switch (feedbackState){
            case STAR_RATING:
                itemHolder.titleText.setText(R.string.digestive_assistant_title_feedback); // set to original title
                itemHolder.views.ratingStarContainer.setVisibility(View.VISIBLE); // show stars
                itemHolder.views.ratingText.setText(R.string.digestive_assistant_text_feedback_rate_our_app);
                // Until a star is chosen the button stays disabled with the generic label.
                if (starRating == -1){
                    //ok button is inactive
                    itemHolder.submitButton.setEnabled(false);
                    itemHolder.submitButton.setText(R.string.digestive_assistant_button_submit);
                } else {
                    // The label describes the chosen count: 4 stars reads ratingDescriptions[3].
                    itemHolder.submitButton.setEnabled(true);
                    itemHolder.submitButton.setText(ratingDescriptions[starRating - 1]);
                }
                break;
            case ASK_TO_RATE_ON_PLAYSTORE:
                itemHolder.views.ratingStarContainer.setVisibility(View.GONE); // hide stars
                itemHolder.views.ratingText.setText(R.string.digestive_assistant_text_feedback_playstore);
                itemHolder.submitButton.setText(R.string.digestive_assistant_button_playstore);
                break;
            case ASK_FOR_FEEDBACK:
                itemHolder.views.ratingStarContainer.setVisibility(View.GONE); // hide stars
                itemHolder.views.ratingText.setText(R.string.digestive_assistant_text_improve_our_app);
                itemHolder.submitButton.setText(R.string.digestive_assistant_button_send_us_feedback);
                break;
        }
    }

    /**
     * Last prompt step: bolds a span of text 17, resizes the frames like bindLogMealPrompt,
     * advances the walkthrough to step 23 and hides the overlay after 8 s.
     */
    private void animateBreakfastPrompt(final TextView textView1, final TextView textView2, final ImageView imageView2, final FrameLayout headerFrame1, final Context context, int bottomMargin, int topMargin, int extraHeight, final DailyCardViewHolder holder, final FrameLayout content1Frame, final SharedPreferences preferences, final LinearLayout outerFrame, final View view_) {


        textView1.setVisibility(View.VISIBLE);
        textView2.setVisibility(View.GONE);
        imageView2.setVisibility(View.GONE);

        SpannableStringBuilder messageSpan = new SpannableStringBuilder(activity.getResources().getString(R.string.meal_log_prompt_txt17));
        // Bold covers characters 61 to 100; the string must be at least 101 characters long or
        // setSpan throws.
        messageSpan.setSpan(new StyleSpan(Typeface.BOLD), 61, 101, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView1.setText(messageSpan);
        int headerFrameHeight = (dpToPixels(context, bottomMargin) + dpToPixels(context, topMargin) + extraHeight);
        headerFrame1.getLayoutParams().height = headerFrameHeight;
        holder.breathMealChart.measure(0,0);
        content1Frame.getLayoutParams().height = holder.breathMealChart.getHeight();
        // Step 23 and progress -1 no longer match the 7 and 22 that onCreateViewHolder checks, so
        // the overlay is not rebuilt.
        preferences.edit().putInt("6wp walkthrough steps", 23).apply();
        preferences.edit().putInt("User progress", -1).apply();//set to something to avoid ui from showing
        // Created on the thread handling the tap, so the delayed hide and refresh run on it 8000
        // ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                outerFrame.setVisibility(View.GONE);
                refreshDigestiveCards();
            }
        },8000);


    }

    /**
     * Static relay to bindMealTextPrompt on the given adapter, passing every argument unchanged.
     */
    public static void showMealTextPrompt(DigestiveAssistantAdapter adapter, final TextView text, final ImageView arrow,
                                          final DailyCardViewHolder itemHolder, final FrameLayout headerFrame,
                                          final Context context, int dpToPixel1, int dpToPixel2, int extraHeight,
                                          final FrameLayout bodyFrame, final TextView text2, final ImageView arrow2,
                                          final SharedPreferences preferences, final LinearLayout outerFrame,
                                          final View view) {
        adapter.bindMealTextPrompt(text, arrow, itemHolder, headerFrame, context, dpToPixel1, dpToPixel2, extraHeight,
                bodyFrame, text2, arrow2, preferences, outerFrame, view);
    }

    /**
     * Static relay to bindLogMealPrompt; arguments are forwarded in the same order.
     */
    public static void callLogMealPrompt(DigestiveAssistantAdapter adapter, final ImageView arrow,
                                         final DailyCardViewHolder itemHolder, final FrameLayout headerFrame,
                                         final Context context, int dpToPixel1, int dpToPixel2, int extraHeight,
                                         final FrameLayout bodyFrame, final TextView text, final TextView text2,
                                         final ImageView arrow2, final SharedPreferences preferences,
                                         final LinearLayout outerFrame, final View view) {
        adapter.bindLogMealPrompt(arrow, itemHolder, headerFrame, context, dpToPixel1, dpToPixel2, extraHeight,
                bodyFrame, text, text2, arrow2, preferences, outerFrame, view);
    }

    /**
     * Static relay to setupMealPrompt.
     */
    public static void callSetupMealPrompt(DigestiveAssistantAdapter adapter, final DailyCardViewHolder itemHolder,
                                           final FrameLayout framePart1, final Context context, int dpToPixel1,
                                           int dpToPixel2, int extraHeight, final FrameLayout framePart2,
                                           final TextView textView1, final ImageView arrow, final TextView text1,
                                           final SharedPreferences preferences, final LinearLayout outerFrame1,
                                           final View view){
        adapter.setupMealPrompt(itemHolder, framePart1, context, dpToPixel1,
                dpToPixel2, extraHeight, framePart2,
                textView1, arrow, text1,
                preferences, outerFrame1,
                view);

    }

/**
 * Third step: the header covers margins, extra height and the meal chart minus the plus button and
 * 30 dp, and the body covers the plus button plus 30 dp, so together they span the same height.
 */
private void setupMealPrompt (final DailyCardViewHolder itemHolder, final FrameLayout framePart1, final Context context, int dpToPixel1, int dpToPixel2, int extraHeight, final FrameLayout framePart2, final TextView textView1, final ImageView arrow, final TextView text1, final SharedPreferences preferences, final LinearLayout outerFrame1, final View view){
    itemHolder.breathsPlusButton.measure(0,0);
    // With a 400 px chart, a 100 px button and 30 dp = 60 px, the header gets base + 240 and the
    // body 160, summing to base + 400.
    int headerFrameHeight = (dpToPixels(context, dpToPixel1) + dpToPixels(context, dpToPixel2) + extraHeight + itemHolder.breathMealChart.getHeight() - itemHolder.breathsPlusButton.getHeight() - dpToPixels(context, 30));
    int bodyFrameHeight = itemHolder.breathsPlusButton.getHeight() + dpToPixels(context, 30);

    framePart1.getLayoutParams().height = headerFrameHeight;
    framePart2.getLayoutParams().height = bodyFrameHeight;
    textView1.setText(activity.getResources().getString(R.string.meal_log_prompt_txt16));

    // Next tap runs animateBreakfastPrompt with the text views swapped into its parameter order.
    arrow.setOnClickListener(r->{
        animateBreakfastPrompt(text1, textView1, arrow, framePart1, context, dpToPixel1, dpToPixel2, extraHeight, itemHolder, framePart2,
                preferences, outerFrame1, r);
    });

}

    /**
     * The picker starts at pendingMeal's time in 12-hour view; pendingMeal must be set.
     */
    private void pickBreakfastTime(DigestiveCardHolder itemHolder, View view) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(pendingMeal.consumed_on);
        final TimePickerDialog timePicker = new TimePickerDialog(activity, (picker, hour, minute) -> {
            onTimePicked(cal, itemHolder, picker, hour, minute);
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), /* is24HourView: */ false);
        timePicker.setTitle("Select Time");
        timePicker.show();
    }
    /**
     * Only hour and minute change; the date and seconds of consumed_on stay.
     */
    private void onTimePicked(Calendar cal, DigestiveCardHolder itemHolder, TimePicker view, int hourOfDay, int minute) {
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        pendingMeal.consumed_on = cal.getTimeInMillis();
        setUnderlinedText(itemHolder.views.breakfastTime, AppUtils.formatTime12(pendingMeal.consumed_on));
    }

    private void loadBreakfastMeal() {
        // Today's start minus one day gives yesterday's start.
        long start = AppUtils.startOfDay(System.currentTimeMillis());
        start -= 1000 * 60 * 60 * 24;
        // Window runs 12 hours, from midnight to noon of yesterday.
        long end = start + 1000 * 60 * 60 * 12;

        MealDatabase db = new MealDatabase(activity);
        LinkedHashMap<Long, MealLog> meals = db.queryMealLogs(getUserId(), start, end);
        // Move a meal logged yesterday morning to the current time
        if (meals.size() > 0) {
            // Takes the first meal in the returned map's order.
            pendingMeal = meals.values().iterator().next();
            pendingMeal.consumed_on = System.currentTimeMillis();
        }
    }

    /**
     * Truncates toward zero: 6.5 gives '6'.
     */
    private String formatIntPart(double intPart) {
        return String.valueOf((int) intPart);
    }

    /**
     * First decimal digit: 6.5 gives 65 % 10 = 5, and 10.0 gives 0.
     */
    private String formatFractionPart(double fractionPart) {
        int firstDecimal = (int) (fractionPart * 10.0) % 10;
        return String.valueOf(firstDecimal);
    }

    /**
     * Schedules breath reminders after the meal time, passing the number of tests taken today, and
     * lists their times in the map's iteration order, joined as 'a, b & c'. UNDO cancels them all.
     */
    private void showReminderSnackbar(long reminderTime) {
        NotificationAdapter notificationAdapter = new NotificationAdapter(activity);
        BreathTestRepository testRepo = new BreathTestRepository(activity);
        long now = System.currentTimeMillis();
        HashMap<Integer, Long> map = notificationAdapter.createBreathAlarms(reminderTime, testRepo.getTestsInRange(trackingId, AppUtils.startOfDay(now), now).size());
        // Nothing scheduled means no snackbar.
        if (map.size() == 0) return;

        String message = "Reminder set for ";
        int count = 0;
        for (Long time : map.values()) {
            message += AppUtils.formatTime24(time);
            // With three times, the first is followed by ', ', the second by ' & ' and the third
            // by nothing.
            if (count == map.size() - 2) {
                message += " & ";
            } else if (count < map.size() - 2) {
                message += ", ";
            }
            count++;
        }

        // The same 3500 ms window as the delete snackbars.
        int duration = 3500;
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, duration);
        snackbar.setAction("UNDO", v -> {
            undoReminders(map, v);
        });
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.alt_text_link));
        snackbar.show();
    }
}
