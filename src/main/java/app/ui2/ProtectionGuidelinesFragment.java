/*
 * Shows the protection guidelines screen, logs two analytics events each time its view is created,
 * and wires the OK button. The isFinal flag goes into the arguments bundle in the one-argument
 * constructor and is read back in onCreateView. It decides whether OK ends the guidelines and
 * returns home, or only pops the back stack.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;

public class ProtectionGuidelinesFragment extends Fragment {
    private boolean isFinal;

    /**
     * The framework uses this empty constructor when it re-creates the fragment, so the flag must
     * come from the saved arguments rather than a field.
     */
    public ProtectionGuidelinesFragment() {
    }

    /**
     * The flag is kept in the arguments bundle so it survives re-creation through the empty
     * constructor.
     */
    public ProtectionGuidelinesFragment(boolean isFinal) {
        Bundle args = new Bundle();
        args.putBoolean("isFinal", isFinal);
        setArguments(args);
    }

    private void onOkClicked(MainActivity activity, View v) {
        if (isFinal) {
            activity.finishGuidelines();
            activity.returnToHome();
        } else {
            FragmentManager frag_manager;
            frag_manager = getFragmentManager();
            // The pop happens only when an entry exists; with an empty back stack a click does
            // nothing.
            if (frag_manager.getBackStackEntryCount() > 0) frag_manager.popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
        MainActivity activity;
        View view;
        Button ok_btn;
        activity= (MainActivity)getActivity();
        // Arguments must already be set, since getBoolean is called on them directly.
        isFinal = getArguments().getBoolean("isFinal");
        AnalyticsLogger.logEvent("Viewed BLE Protection Guidelines");
        AnalyticsLogger.logEvent("viewed_protection_guideline");
        view = inflater.inflate(R.layout.fragment_protection_guidelines, container, false);
        ok_btn = (Button) view.findViewById(R.id.protection_guide_ok_button);
        ok_btn.setOnClickListener((v) -> onOkClicked(activity, v));
        return view;
    }
}
