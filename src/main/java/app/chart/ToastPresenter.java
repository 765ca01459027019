/*
 * Shows a message as a centered toast built from the app's toast_layout, with the text placed in
 * its toast_text view. The message and duration are fixed at construction, and each show call
 * inflates a fresh view for the given activity.
 */
package app.chart;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prirovo.healthcare.R;

public class ToastPresenter {
    String message;
    int duration;

    public ToastPresenter(String message, int duration) {
        this.message =  message;
        this.duration = duration;
    }
    public void show(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, null);

        // Set the text message
        TextView textView = (TextView) layout.findViewById(R.id.toast_text);
        textView.setText(message);

        // Create and show the custom toast
        Toast toast = new Toast(activity);
        // The duration is passed unchanged to Toast.
        toast.setDuration(this.duration);
         toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(layout);
        toast.show();
    }
}
