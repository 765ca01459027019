package dismissutil;

import android.app.Activity;

/**
 * The height of the system status bar.
 */
public class StatusBarUtils {

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
