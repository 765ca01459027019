/*
 * Shows one row per challenge result in a RecyclerView. Each row inflates item_challenge_result,
 * shows the completed-challenges label, tints its container and prints the weekday and date taken
 * from the result's challenge_created_on value. The adapter reads the list it was given on every
 * bind and count call, so later changes to that list appear only when the RecyclerView is told to
 * refresh.
 */
package app.challenges.ui;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.prirovo.healthcare.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChallengeResultRowAdapter  extends RecyclerView.Adapter<ChallengeResultRowAdapter.ChallengeResultRowHolder> {

    /**
     * The list is held as given, not copied; every position passed to onBindViewHolder must be a
     * valid index into it.
     */
    public List<ChallengeResult> results;

    public ChallengeResultRowAdapter(List<ChallengeResult> results){
        this.results = results;
    }

    @Override
    public ChallengeResultRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params resolve.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_challenge_result, parent, false);

        ChallengeResultRowHolder vh = new ChallengeResultRowHolder(v);
        return vh;
    }


    static class ChallengeResultRowHolder extends RecyclerView.ViewHolder {

        public final TextView labelText;
        public final TextView labelNumber;
        public final LinearLayout container;
        public final TextView dayText;
        public final TextView dateText;

        public ChallengeResultRowHolder(View v) {
            super(v);
            labelText = (TextView) v.findViewById(R.id.challenge_result_label_text);
            labelNumber = (TextView) v.findViewById(R.id.challenge_result_label_number);
            container = (LinearLayout)v.findViewById(R.id.ll_challenge_result);
            dayText= (TextView) v.findViewById(R.id.challenge_result_day_text);
            dateText = (TextView) v.findViewById(R.id.challenge_result_date_text);
      }

    }

    @Override
    public void onBindViewHolder(ChallengeResultRowAdapter.ChallengeResultRowHolder chrh, int i) {

        // Populate the "completed challenges" label
        chrh.labelText.setText(R.string.food_challenges_results_complete_patient);
        // Hidden on every bind, so a recycled row never shows a number from an earlier use.
        chrh.labelNumber.setVisibility(View.GONE);

        // SRC_IN keeps the background's shape but fills it entirely with the meal-marker colour; a
        // container with no background drawable would make getBackground() return null and this
        // call throw a NullPointerException.
        chrh.container.getBackground().setColorFilter(chrh.itemView.getContext().getResources().getColor(R.color.daily_cards_meal_marker), PorterDuff.Mode.SRC_IN);

        // Treated by the Date constructor as milliseconds since the epoch; for example, 0 formats
        // as 01 Jan 1970 in UTC, shifted to the device's default time zone.
        long completed_on = results.get(i).challenge_created_on;

        Date d = new Date(completed_on);

        chrh.dateText.setText(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH ).format(d));


        // EEEE gives the full weekday name, e.g. Thursday, which is upper-cased to THURSDAY;
        // Locale.ENGLISH keeps day and month names in English whatever the device language.
        chrh.dayText.setText(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(d).toUpperCase());


    }


    @Override
    public int getItemCount() {
        return results.size();
    }



}
