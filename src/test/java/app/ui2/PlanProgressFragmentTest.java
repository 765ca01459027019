package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import backend.BackendServer;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.PlanState;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.data.PlanDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlanProgressFragmentTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void explore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long started = System.currentTimeMillis() - 3 * 86400000L;
        PlanDataStore store = new PlanDataStore(main);
        store.insertProgress(new PlanProgress(1, started, started, 1), false);
        store.insertState(new PlanState(1, started, started, false, false), false);
        store.uploadAllPlanData();
        for (int i = 0; i < 40 && server.rows("ann@example.com", "plan_state").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl6WDP).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toggle " + ((android.widget.TextView) main.findViewById(R.id.plan_state_ctv)).getText()
                + " resume " + main.findViewById(R.id.resume_plan_btn).getVisibility());
        main.findViewById(R.id.plan_state_ctv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toggle " + ((android.widget.TextView) main.findViewById(R.id.plan_state_ctv)).getText()
                + " resume " + main.findViewById(R.id.resume_plan_btn).getVisibility());
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("server " + server.rows("ann@example.com", "plan_state"));
        main.findViewById(R.id.resume_plan_btn).performClick();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("toggle " + ((android.widget.TextView) main.findViewById(R.id.plan_state_ctv)).getText()
                + " resume " + main.findViewById(R.id.resume_plan_btn).getVisibility());
        System.out.println("server " + server.rows("ann@example.com", "plan_state"));
    }
}
