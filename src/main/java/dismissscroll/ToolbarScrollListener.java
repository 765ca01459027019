/*
 * Blends a toolbar and a header view from transparent to one colour in step with a
 * NestedScrollView's vertical offset. Both views always get the same colour.
 */
package dismissscroll;

import android.graphics.Color;
import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * Fades the toolbar and the status bar header from clear to the primary colour as the content
 * scrolls up under them.
 */
public class ToolbarScrollListener implements NestedScrollView.OnScrollChangeListener {
    private final View toolbar;
    private final View header;
    private final int primaryColor;

    /**
     * Both views start transparent, so they match a scroll offset of zero before the first scroll
     * event.
     */
    public ToolbarScrollListener(View toolbar, View header, int primaryColor) {
        this.toolbar = toolbar;
        this.header = header;
        this.primaryColor = primaryColor;
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        header.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The fade spans twice the toolbar's current height, at least 1 px, so a toolbar of height
        // 0 still gives a finite fraction. E.g. a 56 px toolbar fades over 112 px, so scrollY 56
        // gives 0.5.
        int fadeDistance = Math.max(1, toolbar.getHeight() * 2);
        float fraction = Math.min(1f, Math.max(0f, scrollY / (float) fadeDistance));
        // Scales the colour's own alpha, so a half-opaque primary never passes half opacity; the
        // RGB parts stay fixed.
        int alpha = Math.round(Color.alpha(primaryColor) * fraction);
        int color = Color.argb(alpha, Color.red(primaryColor), Color.green(primaryColor),
                Color.blue(primaryColor));
        toolbar.setBackgroundColor(color);
        header.setBackgroundColor(color);
    }
}
