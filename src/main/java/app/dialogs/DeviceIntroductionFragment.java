/*
 * Shows the device introduction layout as a dialog and, when its single button is tapped, passes
 * the host activity to AppUtils.continueDeviceIntroduction.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.R;

public class DeviceIntroductionFragment extends DialogFragment {


    ////////////////////////////////
    // event handling
    ////////////////////////////////
    private void onIntroductionButtonClicked(View v){
        // getActivity() returns null once the fragment is detached, so this handler depends on the
        // click arriving while the dialog is attached.
        AppUtils.continueDeviceIntroduction(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_device_introduction, container, false);
        Button btn = view.findViewById(R.id.device_introduction_btn);
        btn.setOnClickListener((v)->onIntroductionButtonClicked(v));

        return view;
    }
}
