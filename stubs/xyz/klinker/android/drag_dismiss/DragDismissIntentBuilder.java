// Stand-in for klinker's DragDismissIntentBuilder (drag-dismiss-activity, not served here): writes the drag-dismiss
// options into the intent as the extras the drag-dismiss activity delegate (dragdismiss/*) reads.
package xyz.klinker.android.drag_dismiss;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class DragDismissIntentBuilder {

    public enum Theme { LIGHT, DARK, BLACK }

    public enum DragElasticity { NORMAL, LARGE, XLARGE, XXLARGE }

    public static final int DEFAULT_PRIMARY_COLOR = 0xFF444444;

    private final Context context;
    private Theme theme = Theme.LIGHT;
    private int primaryColor = DEFAULT_PRIMARY_COLOR;
    private String toolbarTitle;
    private boolean showToolbar = true;
    private boolean shouldScrollToolbar = true;
    private boolean fullscreenOnTablets = false;
    private boolean drawUnderStatusBar = false;
    private DragElasticity dragElasticity = DragElasticity.NORMAL;

    public DragDismissIntentBuilder(Context context) {
        this.context = context;
    }

    public DragDismissIntentBuilder setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }

    public DragDismissIntentBuilder setPrimaryColorValue(int color) {
        this.primaryColor = color;
        return this;
    }

    public DragDismissIntentBuilder setPrimaryColorResource(int colorRes) {
        this.primaryColor = ContextCompat.getColor(context, colorRes);
        return this;
    }

    public DragDismissIntentBuilder setToolbarTitle(String title) {
        this.toolbarTitle = title;
        return this;
    }

    public DragDismissIntentBuilder setShowToolbar(boolean show) {
        this.showToolbar = show;
        return this;
    }

    public DragDismissIntentBuilder setShouldScrollToolbar(boolean scroll) {
        this.shouldScrollToolbar = scroll;
        return this;
    }

    public DragDismissIntentBuilder setFullscreenOnTablets(boolean fullscreen) {
        this.fullscreenOnTablets = fullscreen;
        return this;
    }

    public DragDismissIntentBuilder setDrawUnderStatusBar(boolean drawUnder) {
        this.drawUnderStatusBar = drawUnder;
        return this;
    }

    public DragDismissIntentBuilder setDragElasticity(DragElasticity elasticity) {
        this.dragElasticity = elasticity;
        return this;
    }

    public void build(Intent intent) {
        intent.putExtra("extra_base_theme", theme.name());
        intent.putExtra("extra_primary_color", primaryColor);
        intent.putExtra("extra_toolbar_title", toolbarTitle);
        intent.putExtra("extra_show_toolbar", showToolbar);
        intent.putExtra("extra_scroll_toolbar", shouldScrollToolbar);
        intent.putExtra("extra_fullscreen_tablets", fullscreenOnTablets);
        intent.putExtra("extra_draw_under_status_bar", drawUnderStatusBar);
        intent.putExtra("extra_drag_elasticity", dragElasticity.name());
    }
}
