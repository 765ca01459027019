/*
 * Shows an information dialog about one high-FODMAP group, picking one of four layouts from the
 * integer passed to newInstance. The type goes through the fragment arguments and is read in
 * onCreate, where the host activity is also cast to FragmentHost. Each layout's done button calls
 * that host's refresh.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

import app.ui2.FragmentHost;

public class FodmapInfoDialog extends DialogFragment {
    private FragmentHost listener;
    /**
     * Stays 0 when there are no arguments, which falls through to the default inulin layout.
     */
    private int fodmapType;

    private void onDoneClick(View view) {
        // Relies on onCreate having already set listener from the host activity.
        listener.refresh();
    }

    public FodmapInfoDialog() {
    }

    public static FodmapInfoDialog newInstance(int fodmapType) {
        FodmapInfoDialog fodmapInfoDialog = new FodmapInfoDialog();

        Bundle args = new Bundle();
        args.putInt("which_fodmap", fodmapType);
        fodmapInfoDialog.setArguments(args);

        return fodmapInfoDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments()!=null) {
            fodmapType = getArguments().getInt("which_fodmap");
        }
        // Throws ClassCastException unless the activity implements FragmentHost.
        listener = (FragmentHost) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requested before the inflated view becomes the dialog's content, as window features
        // require.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        int layoutId;
        View view;
        // any type other than the three below shows the inulin layout
        switch (fodmapType) {
            case -8:
                layoutId = R.layout.dialog_high_sorbitol;
                break;
            case -9:
                layoutId = R.layout.dialog_high_lactose;
                break;
            case -10:
                layoutId = R.layout.dialog_high_fructose;
                break;
            default:
                layoutId = R.layout.dialog_high_inulin;
                break;
        }
        view = inflater.inflate(layoutId, container, false);
        Button done = view.findViewById(R.id.fodmap_info_done);
        done.setOnClickListener(view1 -> onDoneClick(view1));
        return view;
    }
}
