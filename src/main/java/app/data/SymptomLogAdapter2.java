/*
 * Shows one day's symptom log entries of one type in a RecyclerView, oldest first. Each row has a
 * coloured score, an edit button and a delete button. Either constructor loads the entries once
 * from SymptomDao; the second also takes a delete listener, a time limit and a flag that replaces
 * the label with a text form of the score. Deleting asks for confirmation, removes the row, marks
 * the entry deleted through SymptomLogDeleter with a 3500 ms upload delay, and offers UNDO.
 * undoDelete cancels that deleter, puts the row back and re-inserts the entry.
 */
package app.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.DataTypes.SymptomLogFullEntry;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SymptomLogAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private MainActivity activity;
    private List<SymptomLogFullEntry> entries;
    /**
     * Null when built with the public constructor. It is passed to the edit dialog and, only when
     * showLabels is false, notified after a deletion.
     */
    private SymptomDeleteListener listener;
    /**
     * True shows the symptom label in each row. False shows the score as text and calls listener
     * on delete. The public constructor leaves this true, so its null listener is never called on
     * delete.
     */
    private boolean showLabels = true;
    
    
    
    /**
     * Loads all entries of typeId from the start of c's day to the start of the next day, sorted
     * by pertains_to.
     */
    public SymptomLogAdapter2(MainActivity activity, int typeId, Calendar c)
    {
        super();
        this.activity = activity;
        
        long curDayStartMs = AppUtils.getDayStartMs(c);
        long nextDayStartMs = AppUtils.getNextDayStartMs(c);
        
        SymptomDao dao = new SymptomDao(activity);
    
        entries = dao.getFullEntries(typeId, curDayStartMs, nextDayStartMs);
        Collections.sort(entries, (o1, o2) -> compareEntriesByTime(o1, o2));
    }
    
    
    /**
     * Package-private variant that loads entries through getEntriesForLabelTime, which takes
     * limitMs as an extra bound. It also sets the listener and the label mode.
     */
    SymptomLogAdapter2(MainActivity activity,
                       @Nullable SymptomDeleteListener listener, int typeId, Calendar c,
                       long limitMs, boolean showLabels)
    {
        super();
        this.activity = activity;
        this.listener = listener;
        this.showLabels = showLabels;
        
        long curDayStartMs = AppUtils.getDayStartMs(c);
        long nextDayStartMs = AppUtils.getNextDayStartMs(c);
    
        SymptomDao dao = new SymptomDao(activity);
        entries = dao.getEntriesForLabelTime(typeId, curDayStartMs, nextDayStartMs, limitMs);
        Collections.sort(entries, (o1, o2) -> compareEntriesByTime(o1, o2));
    }
    
    
    /**
     * Maps a score to red, amber or green. For "Poop" the middle band, 4 to 6 inclusive, is green:
     * 5 is green, 3 or 7 is amber, and 1 or 9 is red. For other groups a higher score is worse:
     * above 7 is red, above 4 up to 7 is amber, and 4 or below is green. So 7.0 is amber and 7.5
     * is red.
     */
    private int colorForScore(float score, String group)
    {
        if (group.equals("Poop"))
        {
            if (score > 8 || score < 2) return Color.rgb(255, 69, 69);
            else
                if (score > 6 || score < 4) return Color.rgb(239, 173, 105);
                else return Color.rgb(164, 239, 133);
        }
        
        else
            if (score > 7.0) return Color.rgb(255, 69, 69);
            else
                if (score > 4.0) return Color.rgb(239, 173, 105);
                else return Color.rgb(164, 239, 133);
    }
    
    /**
     * Used as the row text when labels are hidden. "Poop" uses the stool-form wording, and other
     * groups use the general symptom wording.
     */
    private String scoreText(float score, String group)
    {
        if (group.equals("Poop"))
        {
            return Symptom.stoolFormScoreToShortText(score);
        }
        else
        {
            return Symptom.symptomScoreToText(score);
        }
    }
    
    
    /**
     * Orders by pertains_to, the same time each row displays.
     */
    private static int compareEntriesByTime(SymptomLogFullEntry o1, SymptomLogFullEntry o2)
    {
        return Long.compare(o1.pertains_to, o2.pertains_to);
    }
    
    
    /**
     * Re-inserts entry at its old index, cancels the same SymptomLogDeleter used for the deletion
     * so a still-waiting upload skips its POST, and writes the entry back through SymptomDao. v is
     * unused.
     */
    private void undoDelete(int idx, SymptomLogFullEntry entry,
                            SymptomLogDeleter undoManager, MainActivity mealActivity, View v)
    {
        entries.add(idx, entry);
        notifyItemInserted(idx);
        notifyItemRangeChanged(idx, entries.size());
        undoManager.cancel();
        
        SymptomDao dao = new SymptomDao(mealActivity);
        dao.insertEntry(entry.toSymptomLogEntry(), true);
    }
    
    
    private void openEditor(SymptomLogFullEntry entry, View v)
    {
        MainActivity activity = this.activity;
        // The entry is identified by its logged_on time. listener is passed on as is and may be
        // null.
        AppUtils.showEditSymptomDialog(activity, entry.logged_on, listener);
    }
    
    
    private void showDeleteDialog(String label, String time, int idx, SymptomLogFullEntry entry, View v)
    {
        MainActivity activity = this.activity;
        // Fills the dialog_delete_symptom string with the row's label and time. Nothing changes
        // unless the positive button is pressed.
        String title = String.format(activity.getString(R.string.dialog_delete_symptom), label, time);
        new AlertDialog.Builder(activity)
            .setMessage(title)
            .setPositiveButton(R.string.dialog_delete, (dialog, which) ->
            {
                // do the actual deletion here
                SymptomLogFullEntry entryCopy = entries.remove(idx);
                // idx is the position captured when the row was bound. The removed element is kept
                // for UNDO, and the rows after it are rebound because their positions moved up.
                notifyItemRemoved(idx);
                notifyItemRangeChanged(idx, entries.size());
                
                if (!showLabels)
                    listener.onDeleted();
    
                SymptomLogDeleter sld = new SymptomLogDeleter(activity);
                // Deletion is keyed by uid and logged_on. pertains_to is used only for ordering
                // and display.
                sld.markDeleted(entry.uid, entry.logged_on);
                // The 3500 ms upload delay equals the snackbar duration, so UNDO can call cancel
                // before anything is sent.
                sld.uploadDeletions(3500);
                
                Snackbar.make(activity.findViewById(android.R.id.content),
                        R.string.snackbar_delete_symptom, 3500)
                    .setAction(R.string.snackbar_undo, v1 ->
                    {
                        undoDelete(idx, entryCopy, sld, activity, v1);
                    })
                    .setActionTextColor(activity.getResources().getColor(R.color.alt_text_link))
                    .show();
            })
            .setNegativeButton(R.string.dialog_cancel, SymptomLogAdapter2::onNegativeClick)
            .show();
    }
    
    
    /**
     * The dialog closes on its own, so cancelling needs no action.
     */
    private static void onNegativeClick(DialogInterface dialog, int which)
    {
        // do nothing
    }
    
    
    @Override
    public int getItemCount()
    {
        return entries.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position)
    {
        SymptomViewHolder holder = (SymptomViewHolder) viewHolder;
        
        final SymptomLogFullEntry entry = entries.get(position);

        boolean is24H = DateFormat.is24HourFormat(activity.getApplicationContext());
        // A formatter is built on each bind from the device's 24-hour setting. Locale.US fixes the
        // output, such as 14:05 or 2:05 PM.
        SimpleDateFormat displayDateFormat =
            is24H ? new SimpleDateFormat("HH:mm", Locale.US) :
                    new SimpleDateFormat("h:mm aa", Locale.US);
        
        String time = displayDateFormat.format(new Date(entry.pertains_to));
        float score = entry.value;
        String category = entry.label;
        
        if (showLabels)
        {
            holder.labelText.setText(category);
        }
        else
        {
            holder.labelText.setText(scoreText(score, category));
        }
        
        holder.timeText.setText(time);
        // One decimal, such as 6.5. String.format uses the default locale here, so some locales
        // show 6,5.
        holder.scoreText.setText(String.format("%.1f", score));
        
        int color = colorForScore(entry.value, entry.label);
        holder.scoreText.setTextColor(color);
        // For one specific partner name the colour is recomputed from double the score. For a
        // non-"Poop" group, a score of 3 becomes 6 and turns amber instead of green.
        if (AppUtils.getPartnerName().equals("Northbridge Health Network"))
        {
            color = colorForScore(entry.value * (float)2, entry.label);
            holder.scoreText.setTextColor(color);
        }
        
        // INVISIBLE keeps the hidden views' space, so rows stay aligned. Both branches set
        // visibility because recycled holders keep the previous row's state.
        if (entry.label.equals("Poop"))
        {
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.scoreText.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.scoreText.setVisibility(View.VISIBLE);
        }

        holder.editButton.setOnClickListener(v -> openEditor(entry, v));
        // position and entry are captured at bind time and become the index and entry used for
        // deletion.
        holder.deleteButton.setOnClickListener(v ->
            showDeleteDialog(category, time, position, entry, v));
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_symptom, parent, false);
        RecyclerView.ViewHolder holder = new SymptomViewHolder(view);
        return holder;
    }
    
    
    public interface SymptomDeleteListener
    {
        public void onDeleted();
    }
    
    
    @Override
    public int getItemViewType(int position)
    {
        // onCreateViewHolder and onBindViewHolder do not branch on this value.
        return 2;
    }


    /**
     * Looks up the views of item_symptom once per inflated row, so binding can set them directly.
     */
    static public class SymptomViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout rowContainer;
        TextView labelText;
        TextView timeText;
        TextView scoreText;
        ImageView editButton;
        ImageView deleteButton;
        
        
        SymptomViewHolder(@NonNull View itemView)
        {
            super(itemView);
            labelText = itemView.findViewById(R.id.symptom_label_text);
            timeText = itemView.findViewById(R.id.symptom_time_text);
            rowContainer = itemView.findViewById(R.id.symptom_row_container);
            scoreText = itemView.findViewById(R.id.symptom_score);
            editButton = itemView.findViewById(R.id.iv_edit_symptom);
            deleteButton = itemView.findViewById(R.id.iv_delete_symptom);
        }
    }
}
