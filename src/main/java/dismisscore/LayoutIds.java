/*
 * Holds the layout id of the scrolling drag-dismiss screen.
 */
package dismisscore;

import com.prirovo.healthcare.R;

/**
 * The drag-dismiss layouts.
 */
public class LayoutIds {
    public static final int scrollActivity = R.layout.dragdismiss_activity_scroll;
}
