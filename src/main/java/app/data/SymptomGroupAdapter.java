/*
 * Groups the current day's symptom log into rows, one for each distinct entry from
 * SymptomDao.getDistinctEntries, sorted by symptom_created_on from earliest to latest. Each row
 * binds a nested RecyclerView to a new SymptomLogAdapter2 scoped to that entry's
 * symptom_created_on. A row hides its header when that adapter has no items and toggles its
 * details container when tapped, with only one row open at a time. The delete listener passed in
 * goes to every nested adapter.
 */
package app.data;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.SymptomLogFullEntry;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SymptomGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index of the expanded group, or -1 when no group is expanded.
     */
    private int selectedPosition = -1;


    public class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public LinearLayout detailsContainer;
        public RelativeLayout rowContainer;

        public RecyclerView symptomsList;

        public GroupViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.symptom_label_text);
            detailsContainer = (LinearLayout) itemView.findViewById(R.id.symptom_details_container);
            rowContainer = (RelativeLayout) itemView.findViewById(R.id.symptom_row_container);
            symptomsList = (RecyclerView) itemView.findViewById(R.id.rv);
        }
    }

    private List<SymptomLogFullEntry> entries;
    private MainActivity activity;
    private SymptomLogAdapter2.SymptomDeleteListener listener;
    private Calendar calendar;

    public SymptomGroupAdapter(MainActivity activity, SymptomLogAdapter2.SymptomDeleteListener listener, int userId, Calendar c) {
        this.activity = activity;
        this.listener = listener;
        this.calendar = c;

        long start = AppUtils.startOfDayMillis(c);
        long end = AppUtils.endOfDayMillis(c);

        SymptomDao repository = new SymptomDao(activity);
        // The list is loaded once, using the userId argument, while the nested adapters use
        // activity.getUserId().
        entries = repository.getDistinctEntries(userId, start, end);
        Collections.sort(entries, (o1, o2) -> compareBySymptomTime(o1, o2));
    }

    private static int compareBySymptomTime(SymptomLogFullEntry o1, SymptomLogFullEntry o2) {
        // Long.compare orders the timestamps without the overflow risk of subtracting them.
        return Long.compare(o1.symptom_created_on, o2.symptom_created_on);
    }

    /**
     * Stores position as selected, or -1 for none, and rebinds that row and the previously selected one.
     */
    private void toggleSelection(boolean selected, int position, View view) {
        int previous = selectedPosition;
        if (selected) {
            selectedPosition = position;
        } else {
            selectedPosition = -1;
        }
        notifyItemChanged(position);
        if (previous != -1 && previous != position) {
            notifyItemChanged(previous);
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same view type, and onCreateViewHolder ignores viewType.
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        GroupViewHolder h = (GroupViewHolder) holder;

        final SymptomLogFullEntry entry = entries.get(position);

        final SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);

        h.label.setText(entry.label);

        // A new nested adapter is built on each bind, so the nested list reflects the database as
        // it is when the row is bound.
        SymptomLogAdapter2 adapter = new SymptomLogAdapter2(activity, listener, activity.getUserId(), calendar, entry.symptom_created_on, false);
        h.symptomsList.setAdapter(adapter);
        h.symptomsList.setLayoutManager(new LinearLayoutManager(activity));


        final boolean isSelected = (selectedPosition == position);

        if (isSelected) {
            h.detailsContainer.setVisibility(View.VISIBLE);
        } else {
            h.detailsContainer.setVisibility(View.GONE);
        }
        Log.i("TAG", Integer.toString(adapter.getItemCount()));

        // When the nested adapter has no items, only the row's header container is hidden and the
        // item still counts toward getItemCount.
        if(adapter.getItemCount() == 0){
            h.rowContainer.setVisibility(View.GONE);
        } else {
            h.rowContainer.setVisibility(View.VISIBLE);
        }

        // Passes the opposite of the captured state. For example, with row 1 open, tapping row 3
        // sets selectedPosition to 3 and rebinds rows 3 and 1, while tapping row 1 again sets it
        // to -1.
        h.rowContainer.setOnClickListener(v -> toggleSelection(!isSelected, position, v));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_symptom_group, parent, false);
        return new GroupViewHolder(v);
    }
}
