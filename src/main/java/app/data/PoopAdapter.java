/*
 * Shows one calendar day of stool-form symptom entries for the current user, with a score text and
 * a time on each row. Tapping a row expands it to reveal a delete button, and only one row is
 * expanded at a time. Deleting asks for confirmation, then removes the entry from the list, marks
 * it through a SymptomLogDeleter and shows a snackbar whose undo puts the entry back and inserts
 * it into the local database again. reload fetches the day again from SymptomDao using the
 * calendar given at construction.
 */
package app.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.DataTypes.SymptomLogEntry;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PoopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Index of the expanded row, or -1 when no row is expanded.
     */
    private int selectedPosition = -1;


    public class PoopViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public TextView time;
        public LinearLayout detailsContainer;
        public LinearLayout rowContainer;
        public TextView deleteButton;

        public PoopViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.poop_label_text);
            time = (TextView) itemView.findViewById(R.id.poop_list_time_text);
            detailsContainer = (LinearLayout) itemView.findViewById(R.id.poop_details_container);
            rowContainer = (LinearLayout) itemView.findViewById(R.id.poop_row_container);
            deleteButton = (TextView) itemView.findViewById(R.id.poop_delete_button);

        }
    }

    List<SymptomLogEntry> entries;

    Calendar calendar;

    MainActivity activity;
    SymptomDao symptomDao;

    public PoopAdapter(MainActivity activity, Calendar c) {
        this.activity = activity;
        symptomDao = new SymptomDao(this.activity);


        this.calendar = c;
        reload();

    }

    /**
     * selected is the state captured when the row was bound. Tapping the expanded row collapses
     * it; otherwise the earlier row collapses and this one expands. For example, with row 2 open,
     * tapping row 5 rebinds rows 2 and 5.
     */
    private void toggleExpanded(boolean selected, int position, View view) {
        if (selected) {
            selectedPosition = -1;
        } else {
            int prior = selectedPosition;
            if (prior != -1) {
                notifyItemChanged(prior);
            }
            selectedPosition = position;
        }
        notifyItemChanged(position);
    }

    /**
     * position is the index the entry had when it was removed, so the entry goes back in the same
     * place.
     */
    private void restoreEntry(int position, SymptomLogEntry deletedEntry, SymptomLogDeleter deletionUploader, View v) {
        // 1. add back into the list
        entries.add(position, deletedEntry);
        // 2. tell adapter to update
        notifyItemInserted(position);
        // Rebinds the rows after the insert point, because their click listeners captured their
        // old positions.
        notifyItemRangeChanged(position, entries.size());
        // 3. cancel the pending deletion upload
        deletionUploader.cancel();
        // 4. re-insert into local database
        SymptomDao repository = new SymptomDao(activity);
        repository.insertEntry(deletedEntry, true);
    }

    private void deleteEntry(final int position, DialogInterface dialog, int which) {
        // selectedPosition is cleared because the indices after the removed row shift down by one.
        final SymptomLogEntry entry = entries.remove(position);
        selectedPosition = -1;
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, entries.size());

        // The same 3500 ms value is given to both uploadDeletions and the snackbar.
        int duration = 3500;  // milliseconds
        final SymptomLogDeleter deletionUploader = new SymptomLogDeleter(activity);
        // The entry is marked by its uid and created_on.
        deletionUploader.markDeleted(entry.uid, entry.created_on);
        deletionUploader.uploadDeletions(duration);
        Snackbar snackbar = Snackbar
                .make(activity.findViewById(android.R.id.content), R.string.snackbar_delete_symptom, duration);

        snackbar.setAction(R.string.snackbar_undo, v -> restoreEntry(position, entry, deletionUploader, v));
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.alt_text_link));
        snackbar.show();
    }

    private void confirmDelete(String label, final int position, View v) {
        // Fills the format string with the stool-form name and the row's time text.
        String prompt = String.format(activity.getString(R.string.dialog_delete_symptom),
                activity.getString(R.string.symptom_stool_form), label);

        // Use an AlertDialog to see if the user intended to delete the symptom observation.
        new AlertDialog.Builder(activity)
                .setMessage(prompt)
                .setPositiveButton(R.string.dialog_delete, (dialog, which) -> deleteEntry(position, dialog, which))
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
                    // Just return to the list - no action
                })
                .show();
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Covers the calendar day from its start to its end, replaces the list and rebinds every row.
     * It does not reset selectedPosition.
     */
    public void reload() {
        long start = AppUtils.startOfDayMillis(calendar);
        long end = AppUtils.endOfDayMillis(calendar);
        entries = symptomDao.getEntries(activity.getUserId(), start, end);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PoopViewHolder h = (PoopViewHolder) holder;

        final SymptomLogEntry entry = entries.get(position);

        h.label.setText(Symptom.stoolFormScoreToText(entry.symptom_score));

        SimpleDateFormat df;
        // Follows the device's 24-hour setting, so an entry at 14:05 shows as "14:05" or "2:05
        // PM". Locale.US keeps the AM/PM marker in English.
        if (DateFormat.is24HourFormat(activity)) {
            df = new SimpleDateFormat("HH:mm", Locale.US);
        } else {
            df = new SimpleDateFormat("h:mm aa", Locale.US);
        }
        final String label = df.format(new Date(entry.pertains_to));
        h.time.setText(label);

        // The click listener captures this value. Every selection change calls notifyItemChanged,
        // which rebinds the row and so refreshes the captured value.
        final boolean isSelected = (selectedPosition == position);

        if (isSelected) {
            h.detailsContainer.setVisibility(View.VISIBLE);
        } else {
            h.detailsContainer.setVisibility(View.GONE);
        }

        h.rowContainer.setOnClickListener(v -> toggleExpanded(isSelected, position, v));
        h.deleteButton.setOnClickListener(v -> confirmDelete(label, position, v));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poop, parent, false);
        return new PoopViewHolder(v);
    }

}
