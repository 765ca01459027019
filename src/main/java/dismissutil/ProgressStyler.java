/*
 * Tints the indeterminate drawable of a progress bar with one colour, and does nothing for a null
 * bar.
 */
package dismissutil;

import android.content.res.ColorStateList;
import android.widget.ProgressBar;

/**
 * Colours a progress bar.
 */
public class ProgressStyler {

    public static void tint(ProgressBar progressBar, int color) {
        if (progressBar != null) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }
}
