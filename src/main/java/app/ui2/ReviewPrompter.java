/*
 * Process-wide singleton that keeps a usage score and a satisfaction score in the default
 * SharedPreferences. It sets the "ask for review" flag once satisfaction passes 50, the remote
 * config key allows it and 14 days have passed since the last request. getInstance must come
 * first, because the preference reads use the context it stores. sendReview posts one review as a
 * JSON array through ReviewUploadTask, using the stored login.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.UserReview;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import net.ReviewUploadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps app usage and satisfaction scores and flags when the user should be asked for a review.
 */
public class ReviewPrompter {
    private Context appContext;
    /**
     * Fixed when the singleton is created; when true, every scoring path returns without touching
     * preferences, while sendReview is unaffected.
     */
    private boolean disabled = AppUtils.isAlternateVersion();
    /**
     * There is one instance per process. Each getInstance call replaces the held context with the
     * application context of the most recent caller's activity.
     */
    private static ReviewPrompter instance;

    public static ReviewPrompter getInstance(Activity activity) {
        if (instance == null) {
            instance = new ReviewPrompter();
        }

        instance.appContext = activity.getApplicationContext();
        return instance;
    }

    /** A satisfaction step reached on a screen, counted as addScore counts it. */
    public void setState(int satisfactionAmount) {
        addScore(satisfactionAmount);
    }

    public void onAppOpened() {
        // An app open adds 1 to both scores.
        addScore(1);
    }

    /**
     * Each call adds 1 to usage and the given amount, which may be negative, to satisfaction.
     * Example: 48 + 5 = 53 > 50, so if request_review_android is true and the last request was
     * over 14 days ago (a missing time defaults to 0), the flag and time are saved and
     * satisfaction restarts at 0; otherwise 53 is stored and checked again on the next call.
     */
    public void addScore(int satisfactionAmount) {
        if (disabled) return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        int oldUsageScore = preferences.getInt("app usage score", 0);
        int oldSatisfactionScore = preferences.getInt("app satisfaction score", 0);

        int newUsageScore = oldUsageScore + 1;
        int newSatisfactionScore = oldSatisfactionScore + satisfactionAmount;

        if (FirebaseRemoteConfig.getInstance().getBoolean("request_review_android") &&
                newSatisfactionScore > 50 &&
                System.currentTimeMillis() - preferences.getLong("ask for review previous time", 0) > TimeUnit.DAYS.toMillis(14)) {
            preferences.edit().putBoolean("ask for review", true)
                              .putLong("ask for review previous time", System.currentTimeMillis()).apply();
            newSatisfactionScore = 0;
        }

        preferences.edit().putInt("app usage score", newUsageScore)
                          .putInt("app satisfaction score", newSatisfactionScore)
                          .apply();
    }

    public void sendReview(UserReview review) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        String email = preferences.getString("email", "");
        String password = preferences.getString("pwd", "");
        // Sends nothing unless both a stored email and a stored password are present.
        if (email.isEmpty() || password.isEmpty()) return;

        List<UserReview> reviews = new ArrayList<>();
        reviews.add(review);
        // The review is wrapped in a one-element list, so the server receives a JSON array
        // alongside the script name and the credentials.
        String postData = new Gson().toJson(reviews);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("script_name", "insert_reviews.php");
        params.put("user_email", email);
        params.put("user_password", password);
        params.put("post_data", postData);
        new ReviewUploadTask().execute(params);
    }
}
