/*
 * Draws a changing set of scan graphics on top of the camera preview. add() and clear() may run on
 * any thread: the list is changed under a lock, and postInvalidate then asks the UI thread to
 * redraw. onDraw takes the same lock and has each Graphic paint itself, in the order it was added.
 */
package com.prirovo.healthcare.Barcode.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview that holds the graphics of the scan (reticle, pulse).
 */
public class GraphicOverlay extends View {
    /**
     * Guards graphics, because add() and clear() can run off the UI thread while onDraw walks the
     * list.
     */
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();

    /** One thing drawn on the overlay. */
    public abstract static class Graphic {
        protected final GraphicOverlay overlay;
        protected final Context context;

        protected Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
            // The context is taken from the overlay once, at construction, so subclasses can reach
            // resources.
            this.context = overlay.getContext();
        }

        public abstract void draw(Canvas canvas);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        // postInvalidate rather than invalidate, because it is safe to call from a background
        // thread.
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
