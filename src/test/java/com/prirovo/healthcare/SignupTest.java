/*
 * Exercises sign-up from the login screen's link against a local backend started for each test,
 * checking that the terms dialog decides whether an account is made. Each fill builds a fresh
 * login and sign-up activity, submits the form and returns the sign-up screen. Outcomes are read
 * from the next started intent, from stored preferences, and from a direct login post whose "code"
 * field reads "E" after a sign-up here and "A" where none was made.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import backend.BackendServer;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored so the app's requests in this test go to this test's server.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the sign-up screen from the login screen's link and fills and submits its form. */
    private SignupActivity fillSignup(String email, String password, String confirm) {
        AuthenticateActivity login = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        login.findViewById(R.id.login_signup).performClick();
        // The link's intent is checked to target SignupActivity, then that same intent builds the
        // sign-up screen, so its extras reach it.
        Intent toSignup = shadowOf(login).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), toSignup.getComponent().getClassName());
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, toSignup).setup().get();
        ((EditText) signup.findViewById(R.id.nameInput)).setText("Cat");
        ((EditText) signup.findViewById(R.id.emailInput)).setText(email);
        ((EditText) signup.findViewById(R.id.passwordInput)).setText(password);
        ((EditText) signup.findViewById(R.id.passwordConfirm)).setText(confirm);
        signup.findViewById(R.id.signup_button).performClick();
        // Idling lets the form's response, such as the terms dialog fragment, appear before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return signup;
    }

    private static String loginCode(String email, String password) throws Exception {
        // Throws if the reply is not a JSON object with a "code" field.
        return JsonParser.parseString(AppUtils.postData(Map.of("script_name", "login.php", "user_email", email,
                "user_password", password))).getAsJsonObject().get("code").getAsString();
    }

    private static AlertDialog termsDialog(SignupActivity signup) {
        DialogFragment terms = (DialogFragment) signup.getSupportFragmentManager().findFragmentByTag("dialog");
        // Returns null when no fragment is tagged "dialog", as after mismatched passwords.
        return terms == null ? null : (AlertDialog) terms.getDialog();
    }

    @Test
    public void acceptingTheTermsMakesTheAccountAndGoesOnToTheQuestionnaire() throws Exception {
        SignupActivity signup = fillSignup("cat@example.com", "secret", "secret");
        termsDialog(signup).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The next intent the sign-up screen started, read through LoginTest's helper.
        Intent linking = LoginTest.nextStarted(signup);
        assertEquals(LinkingScreenActivity.class.getName(), linking.getComponent().getClassName());
        assertEquals("great to meet you", linking.getStringExtra("linking screen to load"));
        assertEquals("cat@example.com", prefs.getString("email", ""));
        assertEquals("secret", prefs.getString("pwd", ""));
        assertEquals("Cat", prefs.getString("alias", ""));
        assertTrue(((CustomApplication) RuntimeEnvironment.getApplication()).hasSavedCredentials());
        // A login with the new credentials now gives "E", unlike the "A" seen where no account was
        // made.
        assertEquals("E", loginCode("cat@example.com", "secret"));

        Activity greet = StartApp.launch(LinkingScreenActivity.class, linking);
        assertTrue(((TextView) greet.findViewById(R.id.linking_screen_text1)).getText().toString().contains("Cat"));
        // Four seconds of clock let the greeting move on to the questionnaire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent questionnaire = shadowOf(greet).getNextStartedActivity();
        assertEquals(QuestionnaireActivity.class.getName(), questionnaire.getComponent().getClassName());
        // The questionnaire is told the user has just logged in.
        assertTrue(questionnaire.getBooleanExtra("just logged in", false));
    }

    @Test
    public void declinedTermsMismatchedPasswordsOrATakenEmailMakeNoAccount() throws Exception {
        SignupActivity signup = fillSignup("dan@example.com", "secret", "other");
        // Passwords that differ never show the terms dialog.
        assertNull(termsDialog(signup));

        signup = fillSignup("dan@example.com", "secret", "secret");
        termsDialog(signup).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(LoginTest.nextStarted(signup));
        // No user id is stored, so the default -1 comes back.
        assertEquals(-1, prefs.getInt("uid", -1));
        assertEquals("A", loginCode("dan@example.com", "secret"));

        // The email is first signed up with the password "first", so the next sign-up collides
        // with it.
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "dan@example.com", "user_password", "first"));
        signup = fillSignup("dan@example.com", "secret", "secret");
        termsDialog(signup).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextInputLayout emailLayout = signup.findViewById(R.id.emailLayout);
        // The reply comes back in real time, so the loop polls up to 100 times with 50 ms sleeps
        // (about five seconds), idling the main looper each time until an error is set.
        for (int i = 0; i < 100 && emailLayout.getError() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(signup.getString(R.string.toast_failed_to_connect_user_exists), String.valueOf(emailLayout.getError()));
        assertEquals(-1, prefs.getInt("uid", -1));
        // A login with "secret" still gives "A", because the only account for this email uses
        // "first".
        assertEquals("A", loginCode("dan@example.com", "secret"));
    }
}
