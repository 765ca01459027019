/*
 * Presents a titled choice between two options, each shown as a tinted image with a label, and
 * reports the tapped side through a SelectionListener. newInstance packs the title, labels and
 * drawable ids into the arguments, onCreate copies them into fields, and onCreateView binds them
 * to the layout. Taps on either the image or the label of a side reach the same handler.
 */
package app.dialogs;

import androidx.core.content.ContextCompat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;


import com.prirovo.healthcare.R;

public class DualSelectionDialog extends DialogFragment {

    /**
     * Set through setSelectionListener and not kept in the arguments; while it is null, taps do
     * nothing. Neither handler dismisses the dialog, so the listener must do that if the dialog
     * should close.
     */
    private SelectionListener listener;

    /**
     * Padding in pixels applied to all four sides of the matching image; it is read only in
     * onCreateView, so set it before the view is created.
     */
    public int paddingLeft = 0;
    public int paddingRight = 0;

    private String title;
    private String labelLeft;
    private String labelRight;

    private int resLeft;
    private int resRight;

    public interface SelectionListener {
        void onFirstOptionSelected();
        void onSecondOptionSelected();
    }

    private void onLeftClicked(View view) {
        if (listener != null) {
            listener.onFirstOptionSelected();
        }
    }

    private void onRightClicked(View view) {
        if (listener != null) {
            listener.onSecondOptionSelected();
        }
    }

    /**
     * Everything goes through the arguments bundle, and onCreate reads it back with the same keys.
     */
    public static DualSelectionDialog newInstance(String title, String labelLeft, String labelRight,
                                                  int resLeft, int resRight) {
        DualSelectionDialog dialog = new DualSelectionDialog();
        Bundle bundle = new Bundle();
        bundle.putString("label_title", title);
        bundle.putString("label_left", labelLeft);
        bundle.putString("label_right", labelRight);
        bundle.putInt("res_left", resLeft);
        bundle.putInt("res_right", resRight);
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: null strings and 0 for both drawable
        // ids.
        if (getArguments() != null) {
            this.title = getArguments().getString("label_title");
            this.labelLeft = getArguments().getString("label_left");
            this.labelRight = getArguments().getString("label_right");
            this.resLeft = getArguments().getInt("res_left");
            this.resRight = getArguments().getInt("res_right");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_dual_selection, container, false);

        TextView titleTv = view.findViewById(R.id.tv_title);
        TextView labelLeftTv = view.findViewById(R.id.label_left);
        TextView labelRightTv = view.findViewById(R.id.label_right);

        ImageView leftIv = view.findViewById(R.id.image_left);
        ImageView rightIv = view.findViewById(R.id.image_right);
        leftIv.setPadding(paddingLeft, paddingLeft, paddingLeft, paddingLeft);
        rightIv.setPadding(paddingRight, paddingRight, paddingRight, paddingRight);

        titleTv.setText(this.title);
        labelLeftTv.setText(this.labelLeft);
        labelRightTv.setText(this.labelRight);

        leftIv.setImageResource(this.resLeft);
        // Both images are tinted with the primary colour, whatever colours the drawables have.
        leftIv.setColorFilter(ContextCompat.getColor(getContext(), R.color.healthcare_primary));
        rightIv.setImageResource(this.resRight);
        rightIv.setColorFilter(ContextCompat.getColor(getContext(), R.color.healthcare_primary));

        // One listener instance per side is shared by its label and its image, so either view
        // selects that option.
        View.OnClickListener clickListenerLeft = this::onLeftClicked;
        View.OnClickListener clickListenerRight = this::onRightClicked;
        labelLeftTv.setOnClickListener(clickListenerLeft);
        leftIv.setOnClickListener(clickListenerLeft);
        labelRightTv.setOnClickListener(clickListenerRight);
        rightIv.setOnClickListener(clickListenerRight);

        return view;
    }
}
