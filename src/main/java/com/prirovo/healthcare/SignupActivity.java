/*
 * Account creation screen. Text watchers keep the sign-up button enabled only while the email and
 * both password fields hold non-blank text, and they clear the email error as the user types.
 * Pressing sign-up, or Enter in the confirm field, checks that the two passwords match, validates
 * the email and password, and shows a terms dialog; accepting it builds the request parameters and
 * runs SignupTask. The task shows a loading fragment and posts the parameters on a background
 * thread. Back on the main thread, it maps the one-character response code to an error message, a
 * redirect to log-in, or on success stored user details and the next screen.
 */
package com.prirovo.healthcare;

import app.chart.AnalyticsLogger;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;


import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import dialogs.TermsDialogs;

import app.ui2.LoadingFragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util.KeyboardUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class SignupActivity extends AppCompatActivity {

    private AppCompatButton signupButton;

        /**
         * Snapshots of the inputs taken in onSignupPressed. submitSignup and showTermsDialog read
         * these rather than the live fields.
         */
        private String email;
        private String password;
        private String alias;
        /**
         * Set only after the terms dialog is accepted; the success path uses it to flag a new
         * sign-up to MainActivity.
         */
        private boolean termsAccepted = false;
        TextInputEditText nameInput;
        TextInputEditText emailInput;
        TextInputEditText passwordInput;
        TextInputEditText passwordConfirmInput;

        /**
         * Attached to the email field and both password fields.
         */
        private final TextWatcher fieldWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clear the email error whenever a field is about to change
                TextInputLayout emailErrorLayout = (TextInputLayout) findViewById(R.id.emailLayout);
                emailErrorLayout.setError(null);
                emailErrorLayout.setErrorIconDrawable(null);

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String email = emailInput.getText().toString().trim();
                String pass1 = passwordInput.getText().toString().trim();
                String pass2 = passwordConfirmInput.getText().toString().trim();
                boolean allFilled = !email.isEmpty() && !pass1.isEmpty() && !pass2.isEmpty();
                signupButton.setEnabled(allFilled);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

    /**
     * Attached only to the email field. Unlike fieldWatcher, it also turns error display off and
     * checks that the layout exists.
     */
    private final TextWatcher emailWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            TextInputLayout emailErrorLayout = (TextInputLayout) findViewById(R.id.emailLayout);
            if (emailErrorLayout != null) {
                emailErrorLayout.setError(null);
                emailErrorLayout.setErrorIconDrawable(null);
                emailErrorLayout.setErrorEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * For the enter key listener
     */
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter produces both a key-down and a key-up event. The down event is consumed
            // without action, so one press submits only once.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                // Enter submits whether or not the button is enabled; when the button is disabled,
                // the keyboard is also hidden. Returning true stops the field from handling Enter
                // itself.
                if (signupButton.isEnabled()) {
                    onSignupPressed();
                }

                else { // also hide the keyboard
                    onSignupPressed();
                    KeyboardUtils.hideKeyboard(getApplicationContext(), v.getRootView());
                }

                return true;
            }
            // Other keys are left to the field's default handling.
            return false;
        }
    };


    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_create_account);

            nameInput = findViewById(R.id.nameInput);
            emailInput = findViewById(R.id.emailInput);
            emailInput.addTextChangedListener(fieldWatcher);
            emailInput.addTextChangedListener(emailWatcher);
            passwordInput = findViewById(R.id.passwordInput);
            passwordInput.addTextChangedListener(fieldWatcher);
            passwordConfirmInput = findViewById(R.id.passwordConfirm);
            passwordConfirmInput.addTextChangedListener(fieldWatcher);
            passwordConfirmInput.setOnKeyListener(enterKeyListener);

            signupButton = findViewById(R.id.signup_button);
            // Starts disabled until fieldWatcher sees all three required fields filled. The name
            // field is optional and has no watcher.
            signupButton.setEnabled(false);
            signupButton.setOnClickListener(v -> onSignupPressed());

            TextView memberAlready = findViewById(R.id.memberAlready);
            // Opens the log-in screen and finishes this one, so back does not return here.
            memberAlready.setOnClickListener(v -> {
                Intent intent = new Intent(this, AuthenticateActivity.class);
                startActivity(intent);
                finish();
            });
        }

    private void submitSignup(String scriptNamePrefix) {
        KeyboardUtils.hideKeyboard(this, emailInput);
        KeyboardUtils.hideKeyboard(this, passwordInput);
        // Re-checks the same snapshots that showTermsDialog already checked. Here an invalid email
        // sets the error on the input itself rather than on its layout.
        if(!isValidEmail(email)) {
            emailInput.setError("Invalid Email");
        } else if (!isValidPassword(password)) {
            Toast.makeText(this, R.string.toast_no_password, Toast.LENGTH_LONG).show();
        } else {
            // LinkedHashMap keeps insertion order: script_name, user_email, user_alias when
            // present, then user_password. With the prefix "signup", the script name becomes
            // "signup.php".
            Map<String, String> params = new LinkedHashMap<>();
            params.put("script_name", scriptNamePrefix + ".php");
            params.put("user_email", email);
            // An empty name leaves user_alias out of the request; a name made only of spaces is
            // sent unchanged.
            if (!alias.equals("")) {
                params.put("user_alias", alias);
            }
            params.put("user_password", password);
            // Creating the task adds the loading fragment straight away, on this thread.
            new SignupTask().execute(params);
}
    }

    private void showTermsDialog() {
        if (!isValidEmail(email)) {
            // An invalid email is shown on the surrounding layout with a warning icon;
            // fieldWatcher and emailWatcher clear it on the next edit.
            TextInputLayout emailErrorLayout = (TextInputLayout) findViewById(R.id.emailLayout);
            emailErrorLayout.setError("Please use a valid email address");
            emailErrorLayout.setErrorIconDrawable(R.drawable.ic_warning_pink);
        } else if (!isValidPassword(password)) {
            Toast.makeText(this, R.string.toast_no_password, Toast.LENGTH_LONG).show();
        } else {
            DialogFragment dialogFrag = TermsDialogs.create(t -> {
                onTermsResult(t);
            }, TermsDialogs.TermsType.NEW_CUSTOMERS);
            dialogFrag.setCancelable(true);
            AppUtils.showDialog(this, dialogFrag);
            AnalyticsLogger.logEvent("viewed_tos_dialog_new_user");
        }
    }

    private void onTermsResult(Boolean agreedToTerms) {
        if (agreedToTerms) {
            // Set before submitSignup, so the flag is already in place when the task finishes.
            termsAccepted = true;
            submitSignup("signup"); // builds params and runs the asynctask
            AnalyticsLogger.logEvent("pressed_tos_accept");
        } else {
            Toast.makeText(this, R.string.terms_conditions_declined_cancelled, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logEvent("pressed_tos_decline");
        }
    }

    public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public boolean isValidPassword(CharSequence password) {
        // Only the empty string is rejected; a password made of spaces passes here.
        if (password.toString().equals("")) {
            return false;
        } else {
            return true;
        }
    }

    private void onSignupPressed() {
        AnalyticsLogger.logEvent("pressed_signup_btn");
        email = emailInput.getText().toString().replace(" ", "");
        password = passwordInput.getText().toString();
        String passwordConfirm = passwordConfirmInput.getText().toString();
        alias = nameInput.getText().toString();
        // The match is checked first, so the terms dialog appears only when the two passwords
        // match.
        if (!passwordConfirm.equals(password)) {
            Toast.makeText(this, R.string.toast_password_no_match, Toast.LENGTH_LONG).show();
        } else {
            showTermsDialog();
        }
    }

    /*
    * Returns the screen to open after authentication
    *
    * */
    private String getDestination() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // "QuestionnaireActivity" is the fallback when nothing is stored; the success path maps
        // that value to the linking screen.
        return prefs.getString("dest after auth", "QuestionnaireActivity");
    }

    private Intent makeIntent(Class myClass) {
        return new Intent(this, myClass);
    }

    private class SignupTask extends AsyncTask<Map<String, String>, Void, String> {

        private String sentPassword;
        private String sentEmail;
        private String sentAlias;

        private boolean connectionFailed = false;

        private LoadingFragment loadingFragment;

        /**
         * Runs on the thread that creates the task, which is the UI thread when called from
         * submitSignup, so the loading fragment is added before the request starts.
         */
        public SignupTask() {
            super();
            loadingFragment = new LoadingFragment();
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.auth_frame, loadingFragment, "LoadingFragment")
                .commit();
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {

            // Only the first map is used; submitSignup always passes exactly one.
            Map<String, String> paramMap = params[0];

            sentEmail = paramMap.get("user_email");
            sentPassword = paramMap.get("user_password");
            sentAlias = paramMap.get("user_alias");
            // On IOException the result stays "", and connectionFailed tells onPostExecute to show
            // the connection message instead of parsing.
            String result = "";

            try {
                result = AppUtils.postData(paramMap);

            } catch (IOException e) {
                Log.e("FM", "Failed to connect: " + e.toString());
                this.connectionFailed = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String json) {
            Context ctx = SignupActivity.this;

            String message = "";

            if (connectionFailed) {
                message = ctx.getString(R.string.toast_failed_to_connect_check_connection);
                Snackbar.make(findViewById(R.id.auth_frame), message, Snackbar.LENGTH_LONG).show();
            } else {
                Gson gson = new Gson();
                JsonResponses.LoginJSON ret = null;
                try {
                    // Gson returns null for an empty string, and a JsonParseException is caught.
                    // So both an empty reply and unparseable JSON leave ret null and the code 0,
                    // which leads to the default branch.
                    ret = gson.fromJson(json, JsonResponses.LoginJSON.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "Failed to parse signup response: " + e.toString());
                }
                char errorCode = ret != null ? ret.code : 0;
                String msg = ret != null ? ret.message : null;

                switch (errorCode) {
                    // Codes 'A' and 'B' are failures shown as toasts; 'B' appends the server's
                    // message after the string resource.
                    case 'A':
                        message = SignupActivity.this.getString(R.string.toast_failed_to_connect_invalid_details);
                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                        break;
                    case 'B':
                        message = SignupActivity.this.getString(R.string.toast_failed_to_connect_cant_make_user) + ". " + msg;
                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                        break;

                    // On success, the user id, alias, hmac and creation time come from the
                    // response, while the email and password are the values this task sent.
                    case 'E':
                        int uid = ret.user_id;
                        AnalyticsLogger.logIdEvent(uid);

                        String alias = ret.user_alias;

                        // A plain substring test on the raw reply. Only the exact text "is_admin":
                        // "t", with one space after the colon, sets admin, so "is_admin":"t" gives
                        // false.
                        boolean isAdmin = json.contains("\"is_admin\": \"t\"");
                        String intercom_hmac = ret.hmac;
                        long user_created_at = ret.created_on;

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // is_patient is stored as false for every new sign-up.
                            prefs.edit().putInt("uid", uid)
                                .putString("alias", alias)
                                .putString("email", sentEmail)
                                .putString("pwd", sentPassword)
                                .putBoolean("is_admin", isAdmin)
                                .putBoolean("is_patient", false)
                                .putString("intercom_hmac", intercom_hmac)
                                .putLong("user created on", user_created_at)
                                .apply();
                        ((CustomApplication)getApplicationContext()).setCrashlyticsUser(uid);


                        Intent intent;
                        String dest = getDestination();

                        // The stored destination picks the next screen. "QuestionnaireActivity"
                        // goes to the linking screen with a greeting extra; any other value goes
                        // to MainActivity, which also gets "just signed up" when the terms were
                        // accepted.
                        switch (dest) {
                            case "QuestionnaireActivity":
                                intent = makeIntent(LinkingScreenActivity.class);
                                intent.putExtra("linking screen to load", "great to meet you");
                                break;
                            default:
                                intent = makeIntent(MainActivity.class);
                                if (termsAccepted) {
                                    intent.putExtra("just signed up", true);
                                }
                        }

                        // Both destinations receive "just logged in", and this screen finishes so
                        // back does not return to sign-up.
                        intent.putExtra("just logged in", true);
                        startActivity(intent);
                        finish();
                        break;

                    case 'Q':
                        message = "Please check your email and follow the sign up instructions";
                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                        break;

                    // Code 'P' sends the user to the log-in screen, while 'C' below marks the
                    // email field and leaves the user on this screen.
                    case 'P':
                        message = "User already exists, please log in";
                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                        Intent intent1 = makeIntent(AuthenticateActivity.class);
                        startActivity(intent1);
                        finish();
                        break;

                    case 'C':   // signup screen
                        message = SignupActivity.this.getString(R.string.toast_failed_to_connect_user_exists);
                        TextInputLayout emailErrorLayout = (TextInputLayout) findViewById(R.id.emailLayout);
                        emailErrorLayout.setError(message);
                        emailErrorLayout.setErrorIconDrawable(R.drawable.ic_warning_pink);
                        break;

                    // Also reached for code 0, which comes from a null or unparseable reply.
                    default:
                        message = SignupActivity.this.getString(R.string.toast_failed_to_connect_invalid_response);
                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                        Log.e("FM", "\u263B Invalid login respsonse code: " + errorCode);
                        break;
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            HashMap<String, Object> result = new HashMap<>();
            result.put("message", message);

            if (prefs.contains("uid")) {
                result.put("uid", prefs.getInt("uid", -1));
            }

            // Removes the loading fragment for every outcome, including a connection failure.
            // commitAllowingStateLoss avoids an exception if the activity's state was already
            // saved.
            getSupportFragmentManager().beginTransaction().
                remove(loadingFragment).commitAllowingStateLoss();
        }
    }
}
