package app.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

import java.util.LinkedHashMap;

import app.chart.AnalyticsLogger;

/**
 * Lets the user move the tolerance marker of each FODMAP (fructose -10, lactose -9, sorbitol -8,
 * inulin -7) on the day card bars. Each pair of the map is (latest result, marker ratio 0..1); a
 * save stores the ratios under "threshold <fodmap>", updates the map in place and tells the
 * listener.
 */
public class ThresholdEditDialog extends DialogFragment {

    public interface ThresholdListener {
        void onThresholdsSaved();
    }

    private static final int[] FOOD_IDS = {-10, -9, -8, -7};
    private static final String[] PREF_KEYS = {"threshold fructose", "threshold lactose", "threshold sorbitol", "threshold inulin"};
    private static final int[] SEEKBAR_IDS = {R.id.threshold_fructose, R.id.threshold_lactose, R.id.threshold_sorbitol, R.id.threshold_inulin};

    private final LinkedHashMap<Integer, Pair<Float, Float>> thresholds;
    private final ThresholdListener listener;

    public ThresholdEditDialog(LinkedHashMap<Integer, Pair<Float, Float>> thresholds, ThresholdListener listener) {
        this.thresholds = thresholds;
        this.listener = listener;
    }

    /** A seek bar position (or a score) of 0..100 as a marker ratio of 0..1, e.g. 50 gives 0.5. */
    public static float progressToRatio(float progress) {
        return Math.max(0f, Math.min(100f, progress)) / 100f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_threshold_edit, container, false);
        final SeekBar[] bars = new SeekBar[FOOD_IDS.length];
        for (int i = 0; i < FOOD_IDS.length; i++) {
            bars[i] = view.findViewById(SEEKBAR_IDS[i]);
            bars[i].setMax(100);
            Pair<Float, Float> pair = thresholds != null ? thresholds.get(FOOD_IDS[i]) : null;
            float ratio = pair != null && pair.second != -1f ? pair.second : progressToRatio(50f);
            bars[i].setProgress(Math.round(ratio * 100));
        }
        view.findViewById(R.id.threshold_save).setOnClickListener(v -> save(bars));
        view.findViewById(R.id.threshold_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    private void save(SeekBar[] bars) {
        AnalyticsLogger.logEvent("saved_food_thresholds");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
        for (int i = 0; i < FOOD_IDS.length; i++) {
            float ratio = progressToRatio(bars[i].getProgress());
            editor.putFloat(PREF_KEYS[i], ratio);
            if (thresholds != null) {
                Pair<Float, Float> pair = thresholds.get(FOOD_IDS[i]);
                thresholds.put(FOOD_IDS[i], new Pair<>(pair != null ? pair.first : -1f, ratio));
            }
        }
        editor.apply();
        if (listener != null) {
            listener.onThresholdsSaved();
        }
        dismiss();
    }
}
