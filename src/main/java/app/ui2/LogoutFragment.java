/*
 * Builds a two-button confirmation screen whose confirm button runs logout and whose cancel button
 * pops the parent back stack. logout either delegates the whole reset to a MainActivity host or,
 * in any other host, wipes the user's preferences and database itself before starting the login
 * activity.
 */
package app.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prirovo.healthcare.AuthenticateActivity;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;
import data.DatabaseHelper;

/**
 * Asks the user to confirm logging out. Confirming logs out through MainActivity.logoutAndReset
 * (alarms cancelled, prefs and data cleared, login screen); in another host the prefs and data are
 * cleared the same way. Cancelling goes back.
 */
public class LogoutFragment extends Fragment {

    public LogoutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logout, container, false);
        view.findViewById(R.id.logout_confirm_button).setOnClickListener(v -> logout());
        // Cancel pops the parent manager's back stack, so this screen must have been added with
        // addToBackStack for cancel to return anywhere.
        view.findViewById(R.id.logout_cancel_button).setOnClickListener(v ->
                getParentFragmentManager().popBackStack());
        return view;
    }

    private void logout() {
        AnalyticsLogger.logEvent("pressed_logout_confirm");
        FragmentActivity activity = requireActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).logoutAndReset();
            // Returning here keeps the fallback reset below from running a second time after
            // logoutAndReset.
            return;
        }
        // The user id is read before the clear on the next line wipes it; with no stored id this
        // gives -1, so the database name becomes "user-1".
        int uid = PreferenceManager.getDefaultSharedPreferences(activity).getInt("uid", -1);
        // The onboarding flag is written back after clear() in the same edit, so it is the one
        // preference left after logout.
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().clear()
                .putBoolean("onboarding 1st time", false).apply();
        DatabaseHelper.getInstance(activity, "user" + uid).clearAllTables();
        startActivity(new Intent(activity, AuthenticateActivity.class));
        // Finishing the host removes the logged-out screens, so Back from the login activity
        // cannot return to them.
        activity.finish();
    }
}
