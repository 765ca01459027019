package dismisscore;

import com.prirovo.healthcare.R;

/**
 * The icons of the drag-dismiss toolbar.
 */
public class IconResources {
    public static final int homeIcon = R.drawable.dragdismiss_ic_close;
}
