/*
 * Lists the symptoms logged for one day, offset from today, either grouped by symptom or in time
 * order. onCreate turns the "days offset" argument into a calendar date. onCreateView labels the
 * date, highlights the active sort and fills the RecyclerView from an adapter chosen by
 * sortByTime, or shows an empty message when nothing was logged. A sort change, or a delete or new
 * log reported through onPopListener, rebuilds the view by detaching and reattaching the fragment,
 * which reruns onCreateView with the current field values.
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

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;

import app.codec.HashCodec;

import app.data.SymptomGroupAdapter;
import app.data.SymptomLogAdapter2;


import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SymptomListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SymptomListFragment extends Fragment {
    /**
     * Holds today's date shifted by dayOffset, keeping the current time of day; it is set in
     * onCreate.
     */
    private Calendar date;
    /**
     * The same instance is reattached on rebuild, so this choice carries into the next
     * onCreateView.
     */
    private boolean sortByTime = false;
    private int dayOffset;

    SymptomLogAdapter2.SymptomDeleteListener onPopListener;

    public SymptomListFragment(){
        new HashCodec();
        // The listener is created in the constructor so it exists before any view is built. It is
        // handed to the grouped adapter and to the symptom logger, and both trigger a rebuild
        // through it.
        onPopListener = new SymptomLogAdapter2.SymptomDeleteListener() {
            @Override
            public void onDeleted() {
                rebuildList();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_symptoms_list, container, false);
        TextView sortBySymptoms = rootView.findViewById(R.id.sort_symptoms);
        TextView sortByTime = rootView.findViewById(R.id.sort_time);
        TextView symptomDate = rootView.findViewById(R.id.symptom_list_date);

        ImageView backArrow = rootView.findViewById(R.id.back_arrow);

        backArrow.setOnClickListener(v -> onBackClick(activity, v));

        // Today and yesterday get word labels; any other day is formatted like "Tue, 5 Mar".
        if(AppUtils.isToday(date)) symptomDate.setText(R.string.today_all_caps);
        else if(AppUtils.isYesterday(date)) symptomDate.setText(R.string.yesterday_all_caps);
        else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM", Locale.US);
            symptomDate.setText(simpleDateFormat.format(date.getTime()));
        }

        highlightSortOption(sortBySymptoms, sortByTime);

        RecyclerView rv = rootView.findViewById(R.id.symptom_list_rv);
        RecyclerView.Adapter adapter = createAdapter(activity, date);
        // With no entries, the adapter is never attached and the empty-state text replaces the
        // list.
        if(adapter.getItemCount() == 0){
            rv.setVisibility(View.GONE);
            TextView emptyTextView = rootView.findViewById(R.id.symptom_list_empty);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            rv.setAdapter(adapter);
            LinearLayoutManager llm = new LinearLayoutManager(activity);
            rv.setLayoutManager(llm);
        }

        sortBySymptoms.setOnClickListener(v -> onSortBySymptomsClick(sortBySymptoms, v));
        sortByTime.setOnClickListener(v -> onSortByTimeClick(sortByTime, v));

        Button logSymptomButton = rootView.findViewById(R.id.log_symptom_button);

        logSymptomButton.setOnClickListener(v -> onLogSymptomClick(activity, v));

        return rootView;
    }

    private RecyclerView.Adapter createAdapter(MainActivity activity, Calendar date){
        // The time sort uses SymptomLogAdapter2 without the delete listener; the grouped sort uses
        // SymptomGroupAdapter, which receives onPopListener.
        return sortByTime?
                new SymptomLogAdapter2(activity, activity.getUserId(), date):
                new SymptomGroupAdapter(activity, onPopListener, activity.getUserId(), date);
    }


    /**
     * Detach and attach, each in a transaction of its own: one transaction doing both leaves the
     * view as it is.
     */
    private void rebuildList() {
        // commitNow applies each transaction before the next line runs, so the attach sees the
        // fragment already detached.
        getFragmentManager().beginTransaction().detach(this).commitNow();
        getFragmentManager().beginTransaction().attach(this).commitNow();
    }

    private static void onBackClick(MainActivity activity, View v) {
        activity.onBackPressed();
    }

    private void onSortBySymptomsClick(TextView sortSymptoms, View v){
        // The rebuild inflates fresh views, and highlightSortOption colours the active label
        // again, so this colour only shows on the view being replaced.
        sortSymptoms.setTextColor(getResources().getColor(R.color.healthcare_primary));
        sortByTime = false;
        rebuildList();
    }

    private void onSortByTimeClick(TextView sortTime, View v){
        sortTime.setTextColor(getResources().getColor(R.color.healthcare_primary));
        sortByTime = true;
        rebuildList();
    }

    private void onLogSymptomClick(MainActivity activity, View v){
        AnalyticsLogger.logEvent("Pressed Log Symptom Button From List");
        AnalyticsLogger.logEvent("pressed_log_symptom_list");
        // dayOffset makes the logger target this list's day, and onPopListener rebuilds the list
        // once a symptom is logged.
        AppUtils.openSymptomLogger(activity, dayOffset, onPopListener);
    }
    public static SymptomListFragment newInstance(int offset) {
        SymptomListFragment fragment = new SymptomListFragment();
        Bundle args = new Bundle();
        args.putInt("days offset", offset);
        fragment.setArguments(args);
        return fragment;
    }

    private void highlightSortOption(TextView sortBySymptoms, TextView sortByTime){
        if (this.sortByTime){
            sortByTime.setTextColor(getResources().getColor(R.color.healthcare_primary));
        } else {
            sortBySymptoms.setTextColor(getResources().getColor(R.color.healthcare_primary));
        }
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Log.d("FM", "arguments not null");
            dayOffset = getArguments().getInt("days offset");
            Calendar temp = GregorianCalendar.getInstance();
            // Calendar is lenient by default, so the day rolls over month ends: 30 March with
            // offset 3 gives 2 April, and 1 March with offset -1 gives the last day of February.
            temp.set(temp.get(Calendar.YEAR), temp.get(Calendar.MONTH), temp.get(Calendar.DATE)+dayOffset);
            date = temp;
        }
    }

}
