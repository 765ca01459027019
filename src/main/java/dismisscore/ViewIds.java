/*
 * Gathers the view ids of the drag-dismiss layout as constants, so callers look views up by these
 * names rather than by the generated R ids.
 */
package dismisscore;

import com.prirovo.healthcare.R;

/**
 * The views of the drag-dismiss layout that the delegate looks up.
 */
public class ViewIds {
    public static final int background = R.id.dragdismiss_background_view;
    public static final int dragDismissLayout = R.id.dragdismiss_drag_dismiss_layout;
    /**
     * The two side ids refer to separate views in the same layout.
     */
    public static final int sideArea1 = R.id.dragdismiss_transparent_side_1;
    public static final int sideArea2 = R.id.dragdismiss_transparent_side_2;
    public static final int progress = R.id.dragdismiss_loading;
    public static final int toolbar = R.id.dragdismiss_toolbar;
    public static final int appBar = R.id.dragdismiss_app_bar;
    public static final int statusBar = R.id.dragdismiss_status_bar;
    public static final int scrollView = R.id.dragdismiss_scroll_view;
    public static final int content = R.id.dragdismiss_content;
}
