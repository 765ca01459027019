/*
 * Lists notifications through a NotificationAdapter. When that list is empty, it shows an
 * explanatory text and a button that schedules breath alarms for the latest recent meal. The empty
 * state is recomputed at creation, when the adapter reports empty, after the button runs, and on
 * any change to the default shared preferences. That change listener is registered in onCreateView
 * and removed in onDestroyView. Every view and preference field is filled in onCreateView, so all
 * helpers depend on it having run.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.MealDatabase;
import app.data.NotificationAdapter;
import app.data.BreathTestRepository;
import app.dialogs.BreathReminderDialog;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import java.util.LinkedHashMap;

public class NotificationFragment extends Fragment implements NotificationAdapter.EmptyListener {

    private RecyclerView recyclerView;
    private SharedPreferences preferences;
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly. A lambda
     * referenced nowhere else could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private Button setForLastMealButton;
    private Button breathRemindersButton;
    private TextView emptyNotificationText;
    private MainActivity activity;

    /**
     * Queries the current user's meal logs from a fresh MealDatabase for a window that ends now.
     * The window starts 5,400,000 ms (90 x 60,000) earlier for a patient-mode user of the named
     * provider, and 10,800,000 ms earlier otherwise. The result is keyed by Long id, and every
     * call runs a new query.
     */
    private LinkedHashMap<Long, MealLog> getMealLogs() {

        long millisecondsNow = System.currentTimeMillis();
        long millisecondsXagoNow;

        boolean isPartnerProvider = AppUtils.isPatientMode() &&
                AppUtils.getProviderName().equals("Example Clinic Network");

        if (isPartnerProvider) {
            // 1.5 hours ago
            millisecondsXagoNow = millisecondsNow - 5400000L;
        } else {
            // 3 hours ago
            millisecondsXagoNow = millisecondsNow - 10800000L;
        }

        MealDatabase mealDatabase = new MealDatabase(activity);
        return mealDatabase.queryMealLogs(activity.getUserId(), millisecondsXagoNow, millisecondsNow);
    }

    private boolean hasMealLogs() {
        LinkedHashMap<Long, MealLog> mealLogs = getMealLogs();
        return mealLogs.size() > 0;
    }

    /**
     * Ignores which key changed. Any preference write re-evaluates emptiness from the adapter's
     * current count, without reloading the adapter.
     */
    private void onPreferenceChanged(NotificationAdapter adapter, SharedPreferences sharedPreferences,
                                     String key) {
        updateEmptyState(adapter.getItemCount() == 0);
    }

    /**
     * Picks the largest key among recent meal logs: with logs keyed 7, 12 and 40, mealId becomes
     * 40. With no logs it stays -1, so no alarm is created. Today's score count, measured from
     * start of day to now, is passed with that id to a separate NotificationAdapter. The shown
     * adapter then reloads and the empty state is rechecked either way.
     */
    private void onSetForLastMealClicked(NotificationAdapter adapter, View view) {
        long mealId = -1;
        for(long id : getMealLogs().keySet()) {
            if (id > mealId) {
                mealId = id;
            }
        }
        if (mealId > 0) {
            BreathTestRepository testDataStore = new BreathTestRepository(activity);
            long currentTimeMillis = System.currentTimeMillis();
            long todayStartMillis = AppUtils.getStartOfDay(currentTimeMillis);
            int scoreInt = testDataStore.getScoreSeries(activity.getUserId(), todayStartMillis, currentTimeMillis).size();
            NotificationAdapter notificationAdapter = new NotificationAdapter(activity);
            notificationAdapter.createBreathAlarms(mealId, scoreInt);
        }
        adapter.reload(activity);
        updateEmptyState(adapter.getItemCount() == 0);
    }

    private void onBreathRemindersClicked(View view) {
        AppUtils.showDialog(activity, new BreathReminderDialog());
    }

    /**
     * When the list is empty, the button shows only if hasMealLogs finds a meal in the window. The
     * text switches to the reminders-off wording once the stored rejection count reaches 3, and an
     * absent key counts as 0. When the list is not empty, both are hidden.
     */
    private void updateEmptyState(boolean isEmpty) {
        if (isEmpty) {
            if (hasMealLogs()) {
                setForLastMealButton.setVisibility(View.VISIBLE);
            } else {
                setForLastMealButton.setVisibility(View.GONE);
            }
            int rejectionCount = preferences.getInt("hourly breath reminders rejection count", 0);
            if (rejectionCount >= 3) {
                emptyNotificationText.setText(activity.getResources().getString(R.string.empty_notification_with_reminders_off));
            } else {
                emptyNotificationText.setText(activity.getResources().getString(R.string.empty_notification_with_reminders_on));
            }
            emptyNotificationText.setVisibility(View.VISIBLE);
        } else {
            setForLastMealButton.setVisibility(View.GONE);
            emptyNotificationText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEmpty() {
        updateEmptyState(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        activity = (MainActivity) getActivity();
        final NotificationFragment thisFragment = this;

        View root = inflater.inflate(R.layout.fragment_notification, container, false);

        setForLastMealButton = root.findViewById(R.id.btn_set_for_last_meal);
        breathRemindersButton = root.findViewById(R.id.btn_breath_reminders_settings);
        emptyNotificationText = root.findViewById(R.id.tv_empty_notification);

        recyclerView = root.findViewById(R.id.rv_notification);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        final NotificationAdapter adapter = new NotificationAdapter(activity);
        adapter.reload(activity);
        // The three views above are looked up before this listener is attached, because onEmpty
        // calls updateEmptyState, which touches them.
        adapter.setEmptyListener(thisFragment);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // Must be set before updateEmptyState below, which reads the rejection count from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferenceListener = (sharedPreferences, key) -> thisFragment.onPreferenceChanged(adapter, sharedPreferences, key);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        updateEmptyState(adapter.getItemCount() == 0);

        setForLastMealButton.setOnClickListener(view -> thisFragment.onSetForLastMealClicked(adapter, view));
        breathRemindersButton.setOnClickListener(view -> thisFragment.onBreathRemindersClicked(view));

        return root;
    }

    /**
     * Unregistering stops a listener that captures this fragment's adapter and views from firing
     * after the view is gone. Clearing the field makes a second call a no-op.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (preferences != null && preferenceListener != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            preferenceListener = null;
        }
    }

}
