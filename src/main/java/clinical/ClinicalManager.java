package clinical;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.prirovo.healthcare.DataTypes.ClinicianRequest;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.R;

import java.util.List;

import app.data.ChallengeResultStore;
import app.data.ChallengeStore;
import data.DataStore;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The running clinical challenge: its times, its readings so far and its end. The challenge is
 * the one in the preferences the breath flow keeps ("is challenge", "active challenge" ...); its
 * duration, reading interval and early end come from the clinician's request it was started with.
 */
public class ClinicalManager {
    public static final ClinicalManager INSTANCE = new ClinicalManager();

    static final String DURATION_PREF = "clinical challenge duration";
    static final String INTERVAL_PREF = "clinical breath interval";
    static final String END_EARLY_PREF = "clinical end early";
    static final int DEFAULT_DURATION_MINUTES = 180;
    static final int DEFAULT_INTERVAL_MINUTES = 20;
    // A reading whose score rose this much over the baseline counts as positive, as a challenge
    // result above 40 counts as high.
    static final float POSITIVE_RISE = 40f;

    private ClinicalManager() {
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
    }

    /**
     * Starts the challenge a clinician's request asks for now: it becomes the breath flow's active
     * challenge, running for the request's duration with readings at its interval.
     */
    public void startChallenge(Context context, Challenge challenge, ClinicianRequest request) {
        long start = System.currentTimeMillis();
        int duration = request == null ? DEFAULT_DURATION_MINUTES : request.getChallengeDuration(DEFAULT_DURATION_MINUTES);
        int interval = request == null ? DEFAULT_INTERVAL_MINUTES : request.getBreathTestInterval(DEFAULT_INTERVAL_MINUTES);
        boolean endEarly = request != null && request.getEndEarlyOnTwoSuccessivePositive(false);
        challenge.challenge_created_on = start;
        AppUtils.clearChallengeState(context);
        prefs().edit()
                .putBoolean("is challenge", true)
                .putBoolean("is custom challenge", challenge.isCustom())
                .putString("challenge units", challenge.units)
                .putString("challenge label", challenge.label)
                .putFloat("challenge quantity", challenge.amount)
                .putLong("active challenge", start)
                .putInt("chosen FODMAP challenge", challenge.food_id)
                .putLong("session_start_time_ms", start)
                .putLong("session_end_time_ms", start + duration * 60 * 1000L)
                .putInt(DURATION_PREF, duration)
                .putInt(INTERVAL_PREF, interval)
                .putBoolean(END_EARLY_PREF, endEarly)
                .putInt("high baseline reading count", 0)
                .putBoolean("clinical_consumed_sugar", false)
                .apply();
        ChallengeStore store = new ChallengeStore(new DataStore().host);
        store.insertChallenge(challenge);
        store.syncChallenges();
    }

    public Challenge getCurrentChallenge() {
        SharedPreferences sp = prefs();
        if (!sp.getBoolean("is challenge", false)) {
            return null;
        }
        return new Challenge(AppUtils.getUserId(), sp.getLong("active challenge", -1L),
                sp.getInt("chosen FODMAP challenge", Challenge.CUSTOM_FOOD_ID),
                sp.getString("challenge label", ""), sp.getFloat("challenge quantity", 0),
                sp.getString("challenge units", ""));
    }

    /**
     * A challenge started with a start and end time.
     */
    public boolean isScheduled() {
        return getChallengeStartTime() != null && getChallengeEndTime() != null;
    }

    public Long getChallengeStartTime() {
        long start = prefs().getLong("session_start_time_ms", -1L);
        return start == -1L ? null : start;
    }

    public Long getChallengeEndTime() {
        long end = prefs().getLong("session_end_time_ms", -1L);
        return end == -1L ? null : end;
    }

    public int getDurationMinutes() {
        return prefs().getInt(DURATION_PREF, DEFAULT_DURATION_MINUTES);
    }

    private long getIntervalMillis() {
        return prefs().getInt(INTERVAL_PREF, DEFAULT_INTERVAL_MINUTES) * 60 * 1000L;
    }

    private List<Test> getReadings() {
        Challenge challenge = getCurrentChallenge();
        if (challenge == null) {
            return java.util.Collections.emptyList();
        }
        return new DataStore().getTests(AppUtils.getUserId(), challenge.challenge_created_on, false);
    }

    /**
     * When the next reading is due: one interval after the last one, or null when that falls
     * after the end of the challenge. Before any reading it is due now.
     */
    public Long getNextTestTime() {
        List<Test> readings = getReadings();
        if (readings.isEmpty()) {
            return System.currentTimeMillis();
        }
        long next = readings.get(readings.size() - 1).test_created_on + getIntervalMillis();
        Long end = getChallengeEndTime();
        return end != null && next > end ? null : next;
    }

    /**
     * The readings still to take, the next one included.
     */
    public int getRemainingReadings() {
        Long next = getNextTestTime();
        Long end = getChallengeEndTime();
        if (next == null || end == null) {
            return 0;
        }
        return (int) ((end - next) / getIntervalMillis()) + 1;
    }

    /**
     * The baseline reading came out high: it is retaken (as the breath flow asks up to three
     * times) before the sugar is taken.
     */
    public boolean isBaselineRetakeNeeded() {
        List<Test> readings = getReadings();
        if (readings.isEmpty()) {
            return false;
        }
        int baselines = 0;
        for (Test test : readings) {
            if (test.ctid == 0) {
                baselines++;
            }
        }
        Test last = readings.get(readings.size() - 1);
        return last.ctid == 0 && last.f_score / 10f > 3f && baselines <= 3;
    }

    /**
     * When the clinician asked for it, two successive positive readings end the challenge early.
     */
    public boolean isFinishedEarly() {
        if (!prefs().getBoolean(END_EARLY_PREF, false)) {
            return false;
        }
        List<Test> readings = getReadings();
        if (readings.size() < 3) {
            return false;
        }
        float baseline = readings.get(0).f_score;
        for (Test test : readings) {
            if (test.ctid == 0) {
                baseline = test.f_score;
            }
        }
        return readings.get(readings.size() - 1).f_score - baseline > POSITIVE_RISE
                && readings.get(readings.size() - 2).f_score - baseline > POSITIVE_RISE;
    }

    /**
     * Saves the result of the running challenge and uploads it.
     */
    public void markFinished() {
        Challenge challenge = getCurrentChallenge();
        if (challenge == null) {
            return;
        }
        ChallengeResultStore store = new ChallengeResultStore(CustomApplication.getAppContext(), AppUtils.getUserId());
        store.insertResult(new ChallengeResult(AppUtils.getUserId(), challenge.challenge_created_on, getReadings()));
        store.uploadResults();
        prefs().edit().putBoolean(END_EARLY_PREF, false).apply();
    }

    /**
     * Asks to stop the running challenge (or tells that its time is up); on yes its result is
     * saved and onEnd gets true with the challenge, else false.
     */
    public void stopChallenge(Activity activity, Function2<Boolean, Challenge, Unit> onEnd) {
        Challenge challenge = getCurrentChallenge();
        Long end = getChallengeEndTime();
        boolean timeUp = end != null && System.currentTimeMillis() > end;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(timeUp ? R.string.clinical_stop_time_up : R.string.clinical_stop_confirm)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    markFinished();
                    onEnd.invoke(true, challenge);
                });
        if (!timeUp) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onEnd.invoke(false, challenge));
        }
        builder.show();
    }
}
