package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;
import clinical.ClinicalManager;
import data.ClinicianRepository;
import data.ClinicianRequestSource;
import data.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClinicalScreensTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        NotifyTests.logIn(server);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("alias", "Ann").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The clinician assigns a three-hour lactulose test, readings every 20 minutes, ending early on two positives. */
    private void assignTest() throws Exception {
        AppUtils.postData(Map.of("script_name", "insert_clinician_prefs.php", "user_email", "ann@example.com",
                "user_password", "secret", "post_data", "[{\"cr_id\":7,\"created_on\":1700000000000,\"cr_type\":1,"
                        + "\"cr_extra\":\"Lactulose\",\"stfid\":3,\"status\":0,\"cl_pref_vals\":["
                        + "{\"ptid\":1,\"stfid\":3,\"cp_id\":1,\"data_type\":1,\"set_on\":1700000000000,\"cr_id\":7,\"val\":\"180\"},"
                        + "{\"ptid\":1,\"stfid\":3,\"cp_id\":2,\"data_type\":1,\"set_on\":1700000000000,\"cr_id\":7,\"val\":\"20\"},"
                        + "{\"ptid\":1,\"stfid\":3,\"cp_id\":3,\"data_type\":2,\"set_on\":1700000000000,\"cr_id\":7,\"val\":\"t\"}]}]"));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFlowWelcomesTheUserAndFetchesTheCliniciansRequest() throws Exception {
        assignTest();
        Activity flow = StartApp.launch(ClinicalFlowActivity.class, new Intent(RuntimeEnvironment.getApplication(), ClinicalFlowActivity.class));
        assertEquals(flow.getString(R.string.clinical_title_welcome, "Ann"),
                ((TextView) flow.findViewById(R.id.clinical_top_title)).getText().toString());

        waitFor(() -> new ClinicianRepository().isSynced());
        assertEquals("Lactulose", new ClinicianRepository().fetchRequest(new ClinicianRequestSource()).getChallengeTitle());
    }

    @Test
    public void thePrepChecklistStartsTheAssignedChallengeWithItsBreathTest() throws Exception {
        assignTest();
        new ClinicianRequestSource().save(AppUtils.postData(Map.of("script_name", "get_clinician_prefs.php",
                "user_email", "ann@example.com", "user_password", "secret")));
        Activity prep = StartApp.launch(PrepChecklistClinicalActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrepChecklistClinicalActivity.class));
        assertEquals("Lactulose", ((TextView) prep.findViewById(R.id.fragment_prep_title)).getText().toString());

        prep.findViewById(R.id.do_now_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // a user with no breath test yet is first offered a practice reading; "start now" starts the challenge
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Lactulose", ClinicalManager.INSTANCE.getCurrentChallenge().label);
        assertEquals(180, ClinicalManager.INSTANCE.getDurationMinutes());
        assertEquals(BreathActivity.class.getName(), shadowOf(prep).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clinicalSettingsShowAndForgetThePairedSensor() {
        prefs.edit().putString("BLE device address", "00:11:22:33:44:55").putInt("BLE device ID", 5)
                .putString("BLE device name", "AIRE-0005").commit();
        Activity settings = StartApp.launch(ClinicalSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClinicalSettingsActivity.class));
        assertEquals("ann@example.com", ((TextView) settings.findViewById(R.id.user_email)).getText().toString());

        settings.findViewById(R.id.flMy_Devices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AIRE-0005", ((TextView) settings.findViewById(R.id.inputName)).getText().toString());
        settings.findViewById(R.id.btnToggleDevice).performClick();
        assertEquals(-1, AppUtils.getDefaultDeviceId());
        assertEquals(settings.getString(R.string.device_name_not_set),
                ((TextView) settings.findViewById(R.id.inputName)).getText().toString());
    }

    @Test
    public void helpOpensTheFaq() {
        Activity help = StartApp.launch(ClinicalHelpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClinicalHelpActivity.class));
        help.findViewById(R.id.flFAQ).performClick();
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(ClinicalFAQActivity.class.getName(), next.getComponent().getClassName());

        Activity faq = StartApp.launch(ClinicalFAQActivity.class, next);
        RecyclerView questions = faq.findViewById(R.id.faq_questions);
        assertTrue(questions.getAdapter().getItemCount() > 0);
    }
}
