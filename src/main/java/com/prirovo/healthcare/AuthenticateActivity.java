/*
 * Checks the entered email and password, posts them from a background task, and on a success reply
 * saves the account to default shared preferences and opens the next screen. onLoginPressed builds
 * an ordered parameter map that names login.php in its "script_name" entry. LoginTask shows a
 * loading fragment from the moment it is constructed until onPostExecute removes it.
 * doInBackground keeps the sent email and password in task fields so that onPostExecute can store
 * them once the reply arrives. The "dest after auth" preference decides whether a successful login
 * lands on the linking screen or on MainActivity.
 */
package com.prirovo.healthcare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.prirovo.healthcare.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import app.chart.AnalyticsLogger;
import app.ui2.LoadingFragment;

/**
 * The login screen. Logged-out users are sent here by MainActivity, OnboardActivity and
 * SignupActivity. It logs in with login.php, stores the account prefs the way SignupActivity
 * does, and goes on to the screen saved in "dest after auth". New users go to SignupActivity.
 */
public class AuthenticateActivity extends AppCompatActivity {

    private EditText emailInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticate);

        emailInput = findViewById(R.id.login_email);
        passwordInput = findViewById(R.id.login_password);
        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(v -> onLoginPressed());

        TextView signupLink = findViewById(R.id.login_signup);
        // Finishing here removes the login screen from the back stack, so pressing back from
        // signup does not return to it.
        signupLink.setOnClickListener(v -> {
            startActivity(new Intent(this, SignupActivity.class));
            finish();
        });
    }

    private void onLoginPressed() {
        String email = emailInput.getText().toString().replace(" ", "");
        String password = passwordInput.getText().toString();
        // The checks run in order. A bad email only sets a field error and the password is never
        // looked at. An empty password shows a toast. The request starts only when both checks
        // pass.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getString(R.string.login_invalid_email));
        } else if (password.equals("")) {
            Toast.makeText(this, R.string.login_no_password, Toast.LENGTH_LONG).show();
        } else {
            AnalyticsLogger.logEvent("pressed_login_btn");
            // A LinkedHashMap keeps its entries in insertion order: script_name, then user_email,
            // then user_password.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("script_name", "login.php");
            params.put("user_email", email);
            params.put("user_password", password);
            // A new task is created on each press because an AsyncTask instance can execute only
            // once.
            new LoginTask().execute(params);
        }
    }

    /*
     * Returns the screen to open after authentication: a returning account goes to MainActivity
     */
    private String getDestination() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getString("dest after auth", "MainActivity");
    }

    /**
     * Runs the login post off the main thread and returns the raw reply text, or "" when the
     * connection throws.
     */
    private class LoginTask extends AsyncTask<Map<String, String>, Void, String> {

        private String sentEmail;
        private String sentPassword;
        /**
         * Set on the background thread and read in onPostExecute, this flag separates a network
         * failure from an empty or unparsable reply.
         */
        private boolean connectionFailed = false;
        private final LoadingFragment loadingFragment;

        public LoginTask() {
            super();
            // The constructor runs on the main thread before execute, so the loading overlay is in
            // auth_frame before the request begins.
            loadingFragment = new LoadingFragment();
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.auth_frame, loadingFragment, "LoadingFragment")
                .commit();
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> paramMap = params[0];
            sentEmail = paramMap.get("user_email");
            sentPassword = paramMap.get("user_password");
            // Starting from "" means an IOException makes the task return an empty string instead
            // of null.
            String result = "";
            try {
                result = AppUtils.postData(paramMap);
            } catch (IOException e) {
                Log.e("FM", "Failed to connect: " + e.toString());
                connectionFailed = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String json) {
            Context ctx = AuthenticateActivity.this;
            // The overlay is removed before any branch, so it goes away on every outcome,
            // including the early returns below.
            getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();

            if (connectionFailed) {
                Snackbar.make(findViewById(R.id.auth_frame),
                        ctx.getString(R.string.toast_failed_to_connect_check_connection), Snackbar.LENGTH_LONG).show();
                return;
            }
            JsonResponses.LoginJSON ret;
            // Gson returns null for an empty string, and a malformed reply is caught as
            // JsonParseException, so both cases reach the invalid-response toast.
            try {
                ret = new Gson().fromJson(json, JsonResponses.LoginJSON.class);
            } catch (JsonParseException e) {
                ret = null;
            }
            if (ret == null) {
                Toast.makeText(ctx, R.string.toast_failed_to_connect_invalid_response, Toast.LENGTH_LONG).show();
                return;
            }
            // Only 'E' logs the user in. 'A' reports invalid details. Any other code shows the
            // server's message if it has one, and the generic invalid-response text otherwise.
            switch (ret.code) {
                case 'E':
                    int uid = ret.user_id;
                    AnalyticsLogger.logEvent("logged_in");
                    // The admin and patient flags come from a literal text search of the reply
                    // for, for example, "is_admin": "t" with exactly one space after the colon.
                    // Any other spacing or value yields false.
                    boolean isAdmin = json.contains("\"is_admin\": \"t\"");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    prefs.edit().putInt("uid", uid)
                        .putString("alias", ret.user_alias)
                        .putString("email", sentEmail)
                        .putString("pwd", sentPassword)
                        .putBoolean("is_admin", isAdmin)
                        .putBoolean("is_patient", json.contains("\"is_patient\": \"t\""))
                        .putString("intercom_hmac", ret.hmac)
                        .putLong("user created on", ret.created_on)
                        .apply();
                    ((CustomApplication) getApplicationContext()).setCrashlyticsUser(uid);

                    Intent intent;
                    // Only a stored destination of exactly "QuestionnaireActivity" leads to the
                    // linking screen with its "great to meet you" page. Any other value, including
                    // the default, opens MainActivity.
                    if (getDestination().equals("QuestionnaireActivity")) {
                        intent = new Intent(ctx, LinkingScreenActivity.class);
                        intent.putExtra("linking screen to load", "great to meet you");
                    } else {
                        intent = new Intent(ctx, MainActivity.class);
                    }
                    // Both destinations receive the "just logged in" extra.
                    intent.putExtra("just logged in", true);
                    startActivity(intent);
                    finish();
                    break;
                case 'A':
                    Toast.makeText(ctx, R.string.toast_failed_to_connect_invalid_details, Toast.LENGTH_LONG).show();
                    break;
                default:
                    // The server's own message is preferred, falling back to the generic
                    // invalid-response text when it is absent.
                    String message = ret.message != null ? ret.message
                            : ctx.getString(R.string.toast_failed_to_connect_invalid_response);
                    Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                    Log.e("FM", "Invalid login response code: " + ret.code);
                    break;
            }
        }
    }
}
