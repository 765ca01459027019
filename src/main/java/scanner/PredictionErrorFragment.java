/*
 * Shows the no-match result for a scanned barcode as a fragment added to the scanning container
 * and pushed onto the back stack. The PredictionError travels as a parcelable argument. Its view
 * puts the UPC into the message when one is present, and the scan-again button pops the back
 * stack. When the fragment detaches, it sets the activity's CameraViewModel back to DETECTING so
 * scanning resumes.
 */
package scanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.prirovo.healthcare.Barcode.camera.CameraViewModel;
import com.prirovo.healthcare.DataTypes.PredictionError;
import com.prirovo.healthcare.R;

/**
 * The sheet shown when no food was found for a scanned barcode. Closing it goes back to scanning.
 */
public class PredictionErrorFragment extends Fragment {
    private static final String ARG_ERROR = "arg_prediction_error";

    public static void show(FragmentManager fragmentManager, PredictionError error) {
        PredictionErrorFragment fragment = new PredictionErrorFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ERROR, error);
        fragment.setArguments(args);
        // Because the fragment is on the back stack, both the button's popBackStack and the system
        // back key remove it, and either way onDetach runs.
        fragmentManager.beginTransaction()
                .add(R.id.barcode_scanning_container, fragment, "PredictionErrorFragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_prediction_error, container, false);
        PredictionError error = getArguments() == null ? null : getArguments().getParcelable(ARG_ERROR);
        TextView message = v.findViewById(R.id.prediction_error_message);
        // With no error or no UPC, the message keeps the text the layout was inflated with.
        if (error != null && error.upc != null) {
            message.setText(getString(R.string.prediction_error_message_upc, error.upc));
        }
        v.findViewById(R.id.prediction_error_scan_again).setOnClickListener(
                view -> getParentFragmentManager().popBackStack());
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The view model is fetched from the activity so the change reaches the same instance the
        // scanner uses. With no activity attached, nothing is updated.
        if (getActivity() != null) {
            // put the camera back into detecting state
            new ViewModelProvider(getActivity()).get(CameraViewModel.class)
                    .setWorkflowState(CameraViewModel.WorkflowState.DETECTING);
        }
    }
}
