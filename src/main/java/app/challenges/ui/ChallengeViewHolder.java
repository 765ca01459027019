/*
 * Caches the subtext label, the start-test and schedule buttons and the FODMAP image of a
 * challenge row on top of PlainViewHolder. The constructor looks each one up once by id; the
 * fields are public and non-final, so binding code reads them directly.
 */
package app.challenges.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.expand.PlainViewHolder;

import com.prirovo.healthcare.R;

public class ChallengeViewHolder extends PlainViewHolder {
    public TextView subtext;
    public Button startTestButton;
    public Button scheduleButton;
    public ImageView fodmapImage;

    public ChallengeViewHolder(View parent) {
        super(parent);
        subtext = parent.findViewById(R.id.tvSubtext);
        startTestButton = parent.findViewById(R.id.btnStartTest);
        scheduleButton = parent.findViewById(R.id.btnSchedule);
        fodmapImage = (ImageView) parent.findViewById(R.id.FODMAP_Drawable);
        LinearLayout linearLayout = (LinearLayout) parent.findViewById(R.id.llButtons);
    }
}
