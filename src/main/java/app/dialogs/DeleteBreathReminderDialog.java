/*
 * Confirmation dialog for deleting one item by its index. The delete button passes the stored
 * index to the listener and then closes the dialog, while the cancel text only closes it.
 * newInstance puts the index into the fragment arguments under "view_index", and onCreate reads it
 * back. The listener is held only in a field, so setListener must be called on the instance that
 * is shown, before delete is tapped.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

public class DeleteBreathReminderDialog extends DialogFragment {

    private int viewIndex;
    private ViewDeleteListener listener;

    private void onDeleteClicked(View view) {
        listener.onViewDeleted(viewIndex);
        dismiss();
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    public interface ViewDeleteListener {
        void onViewDeleted(int index);
    }

    /**
     * The returned dialog gets the index but not this instance's listener, so setListener has to
     * be called on the returned dialog.
     */
    public DeleteBreathReminderDialog newInstance(int index) {
        DeleteBreathReminderDialog dialog = new DeleteBreathReminderDialog();
        Bundle args = new Bundle();
        args.putInt("view_index", index);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(ViewDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, viewIndex keeps its default of 0.
        if (getArguments() != null) {
            viewIndex = getArguments().getInt("view_index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window title is removed here, before the content view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.dialog_delete_breath_reminder, container, false);
        Button deleteBtn = v.findViewById(R.id.btn_delete_breath_reminder);
        TextView cancelTextView = v.findViewById(R.id.tv_cancel_delete);

        deleteBtn.setOnClickListener((View view) -> {
            onDeleteClicked(view);
        });

        cancelTextView.setOnClickListener((View view) -> {
            onCancelClicked(view);
        });

        return v;
    }
}
