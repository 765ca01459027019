package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;

/**
 * How to prepare the drink of a food challenge (the FODMAP challenge id, e.g.
 * Challenge.LACTOSE_FOOD_ID), shown after the baseline breath test. The alternative wording is for
 * users whose dose comes from their clinic. Done goes home in MainActivity, else closes the guide.
 */
public class MixingGuideFragment extends Fragment {

    public MixingGuideFragment() {
    }

    public static MixingGuideFragment newInstance(int foodId) {
        return newInstance(foodId, false);
    }

    public static MixingGuideFragment newInstance(int foodId, boolean useAlternative) {
        MixingGuideFragment fragment = new MixingGuideFragment();
        Bundle args = new Bundle();
        args.putInt("food id", foodId);
        args.putBoolean("use alternative", useAlternative);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsLogger.logEvent("viewed_mixing_guide");
        View view = inflater.inflate(R.layout.fragment_mixing_guide, container, false);
        Bundle args = getArguments();
        // Without arguments (the plain constructor), the chosen challenge of MainActivity is shown.
        int foodId = args != null ? args.getInt("food id", -1)
                : android.preference.PreferenceManager.getDefaultSharedPreferences(requireContext())
                        .getInt("chosen FODMAP challenge", -1);
        boolean useAlternative = args != null && args.getBoolean("use alternative", false);

        String substrate = Challenge.getFodmapTitle(foodId);
        ((TextView) view.findViewById(R.id.mixing_guide_title))
                .setText(getString(R.string.mixing_guide_title, substrate));
        ((TextView) view.findViewById(R.id.mixing_guide_steps))
                .setText(getString(useAlternative ? R.string.mixing_guide_steps_clinic : R.string.mixing_guide_steps, substrate));
        view.findViewById(R.id.mixing_guide_done).setOnClickListener(v -> onDone());
        return view;
    }

    private void onDone() {
        AnalyticsLogger.logEvent("pressed_mixing_guide_done");
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).returnToHome();
        } else {
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
