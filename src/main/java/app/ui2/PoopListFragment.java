/*
 * Shows the poop entries for one day, today plus a day offset, in a RecyclerView filled by
 * PoopAdapter, and shows a text view instead when the list is empty. onCreate turns the offset
 * argument into a Calendar, and onCreateView builds the date header, list and buttons from it.
 * onUpdate, the SymptomDao.Listener callback, reloads the adapter, reschedules notifications and
 * refreshes the empty state. The host activity must be a MainActivity for the view to build.
 */
package app.ui2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart.AnalyticsLogger;
import app.data.PoopAdapter;
import app.data.SymptomDao;
import app.notification.NotificationScheduler;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PoopListFragment extends Fragment implements SymptomDao.Listener {

    private int daysOffset;
    private Calendar date;

    PoopAdapter adapter;
    RecyclerView recyclerView;
    TextView emptyView;

    private static void goBack(MainActivity activity, View view) {
        activity.onBackPressed();
    }

    private void onLogPoopClicked(MainActivity activity, View view) {
        AnalyticsLogger.logEvent("pressed_log_poop_list");
        AppUtils.openLogPoop(activity, daysOffset, this);
    }

    public static PoopListFragment newInstance(int daysOffset) {
        PoopListFragment fragment = new PoopListFragment();
        Bundle args = new Bundle();
        args.putInt("days offset", daysOffset);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run after adapter, recyclerView and emptyView are assigned in onCreateView. It is
     * called there and after every reload in onUpdate.
     */
    private void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override public void onUpdate() {
        // Reloads first so that the count checked by updateEmptyState reflects the new data.
        adapter.reload();
        // Requires the hosting activity to be a HostActivity, or the cast throws.
        NotificationScheduler.initAll((HostActivity) getActivity());
        updateEmptyState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Log.d("FM", "arguments not null");

            daysOffset = getArguments().getInt("days offset");

            Calendar c = GregorianCalendar.getInstance();
            // Keeps the current time of day and moves only the date. Calendar is lenient by
            // default, so an offset past the month end rolls over: 31 January with offset 1
            // becomes 1 February, and 1 March with offset -1 becomes the last day of February.
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + daysOffset);
            // Stays null when the fragment has no arguments, so the fragment must be built through
            // newInstance before onCreateView uses the date.
            date = c;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity) getActivity();

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_poop_list, container, false);

        TextView tv = (TextView) rootView.findViewById(R.id.poop_list_date);
        ImageView back = (ImageView) rootView.findViewById(R.id.back_arrow);
        back.setOnClickListener((View view) -> goBack(activity, view));

        // Today and yesterday get fixed labels; other days are formatted like "Tue, 5 Mar" in US
        // English, whatever the device locale.
        if (AppUtils.isToday(date)) {
            tv.setText(R.string.today_all_caps);
        } else if (AppUtils.isYesterday(date)) {
            tv.setText(R.string.yesterday_all_caps);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM", Locale.US);
            String dateString = sdf.format(date.getTime());
            tv.setText(dateString);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.poop_list_rv);
        emptyView = (TextView) rootView.findViewById(R.id.poop_list_empty);
        adapter = new PoopAdapter(activity, date);
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        updateEmptyState();

        Button logPoopButton = (Button) rootView.findViewById(R.id.log_poop_button);
        logPoopButton.setOnClickListener((View view) -> onLogPoopClicked(activity, view));

        return rootView;
    }
}
