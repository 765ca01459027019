// Stand-in for klinker's ElasticDragDismissFrameLayout (drag-dismiss-activity, not served here): a frame whose content
// follows an overscroll drag of its scrolling child with some resistance, and that tells its callbacks about the drag
// and, once the drag passes the dismiss distance, that it was dismissed.
package xyz.klinker.android.drag_dismiss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ElasticDragDismissFrameLayout extends FrameLayout {

    public abstract static class ElasticDragDismissCallback {
        /**
         * @param elasticOffset drag as a fraction of the dismiss distance, after resistance
         * @param elasticOffsetPixels the content's translation in pixels
         * @param rawOffset drag as a fraction of the dismiss distance, before resistance
         * @param rawOffsetPixels the finger's drag in pixels
         */
        public void onDrag(float elasticOffset, float elasticOffsetPixels, float rawOffset, float rawOffsetPixels) {
        }

        public void onDragDismissed() {
        }
    }

    private final List<ElasticDragDismissCallback> callbacks = new ArrayList<>();
    private float dragDismissDistance;
    private float dragElasticity = 0.5f;
    private float totalDrag;

    public ElasticDragDismissFrameLayout(Context context) {
        this(context, null);
    }

    public ElasticDragDismissFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragDismissDistance = 112 * getResources().getDisplayMetrics().density;
    }

    public void addListener(ElasticDragDismissCallback callback) {
        callbacks.add(callback);
    }

    public void removeListener(ElasticDragDismissCallback callback) {
        callbacks.remove(callback);
    }

    public void setDragElasticity(float elasticity) {
        dragElasticity = elasticity;
    }

    /** Dismissing takes a drag over half the layout's height instead of the fixed distance. */
    public void halfDistanceRequired() {
        post(new Runnable() {
            @Override
            public void run() {
                if (getHeight() > 0) {
                    dragDismissDistance = getHeight() / 2f;
                }
            }
        });
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return (nestedScrollAxes & SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // A drag back towards the rest position is taken up by the frame before the child scrolls.
        if ((totalDrag > 0 && dy > 0) || (totalDrag < 0 && dy < 0)) {
            float used = Math.abs(dy) > Math.abs(totalDrag) ? totalDrag : dy;
            dragBy(-used);
            consumed[1] = (int) used;
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        dragBy(-dyUnconsumed);
    }

    @Override
    public void onStopNestedScroll(View child) {
        super.onStopNestedScroll(child);
        if (Math.abs(totalDrag) >= dragDismissDistance) {
            for (ElasticDragDismissCallback callback : new ArrayList<>(callbacks)) {
                callback.onDragDismissed();
            }
        } else {
            totalDrag = 0;
            setTranslationY(0);
            dispatchDrag(0, 0);
        }
    }

    private void dragBy(float scroll) {
        if (scroll == 0) {
            return;
        }
        totalDrag += scroll;
        // Resistance grows with the distance: the content moves less the further it is pulled.
        float fraction = Math.min(1f, Math.abs(totalDrag) / dragDismissDistance);
        float translation = dragElasticity * dragDismissDistance * (float) Math.log10(1 + fraction * 9) * Math.signum(totalDrag);
        setTranslationY(translation);
        dispatchDrag(translation, fraction);
    }

    private void dispatchDrag(float translation, float fraction) {
        float elastic = Math.min(1f, Math.abs(translation) / dragDismissDistance);
        for (ElasticDragDismissCallback callback : callbacks) {
            callback.onDrag(elastic, translation, fraction, totalDrag);
        }
    }
}
