/*
 * Offers options for one logged period. Delete passes the card and period indices to the adapter's
 * confirmDeletePeriod. Edit opens PeriodTrackingDialog for the same period, using the card's day
 * offset, the period's created_on and its duration. The start date message and the edit button
 * appear only when a period is given, while delete is always offered.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Period;
import com.prirovo.healthcare.R;

import java.util.Date;

import app.data.DigestiveAssistantAdapter;

/**
 * Opened from the first day of a logged period on a day card: it shows when the period started
 * and offers to edit it (PeriodTrackingDialog in edit mode) or delete it (the adapter confirms and
 * offers undo).
 */
public class PeriodOptionsDialog extends DialogFragment {

    private final Period period;
    private final DigestiveAssistantAdapter adapter;
    /**
     * cardIndex indexes adapter.dailyCards and, together with periodIndex, identifies the period
     * for confirmDeletePeriod.
     */
    private final int cardIndex;
    private final int periodIndex;

    /**
     * The period, the adapter and the indices live only in fields, not in arguments.
     */
    public PeriodOptionsDialog(Period period, DigestiveAssistantAdapter adapter, int cardIndex, int periodIndex) {
        this.period = period;
        this.adapter = adapter;
        this.cardIndex = cardIndex;
        this.periodIndex = periodIndex;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.period_options_title)
                .setPositiveButton(R.string.period_options_delete, (dialog, which) ->
                        adapter.confirmDeletePeriod(cardIndex, periodIndex))
                .setNegativeButton(R.string.period_options_cancel, (dialog, which) -> dismiss());
        if (period != null) {
            builder.setMessage(getString(R.string.period_options_started,
                    DateFormat.getMediumDateFormat(getActivity()).format(new Date(period.pertains_to))));
            builder.setNeutralButton(R.string.period_options_edit, (dialog, which) ->
                    AppUtils.showDialog(getActivity(), PeriodTrackingDialog.newEditInstance(
                            -adapter.dailyCards.get(cardIndex).day_offset, period.created_on, period.duration)));
        }
        return builder.create();
    }
}
