package com.prirovo.healthcare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Vertical drag-to-dismiss container: only the child with id drag_inner_layout can be dragged,
 * between the top padding and dragRange pixels down.
 */
public class DragDismissLayout extends RelativeLayout {

    private ViewDragHelper dragHelper;
    private DragListener dragListener;
    private int dragState = ViewDragHelper.STATE_IDLE;
    private int dragRange;
    private int capturedTop;
    private int height = 0;
    private boolean dismissPending = false;
    private View exceptionChild;
    /**
     * Release speed, in pixels per second, above which velocity alone decides open or closed.
     */
    private double openSpeedLimit = 1500;

    /**
     * Sets vertical range of dragging as a percentage of the view's height.
     * Measured from the view's top.
     */
    private float verticalDragRangePercentage = 0.2f;

    /**
     * A value from 0-1. A value of 0 would mean that the drawer will only snap open.
     * The higher the value, the more 'loose' the snap.
     */
    private float dragThreshold = 0.8f;

    public interface DragListener {
        /**
         * Fired when the release of the child view results in the close gesture.
         */
        public void onDismiss();

        /**
         * Fired when the the position of the child view is changed.
         *
         * @param top   The new top of the child View.
         * @param range The total vertical range.
         */
        public void onDragPositionChanged(int top, int range);

        /**
         * Should check the child to see if dragging can happen.
         */
        public boolean canDrag();
    }

    public DragDismissLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The helper is created only after inflation, so the touch and scroll methods assume this
        // view comes from XML.
        dragHelper = ViewDragHelper.create(this, 1f , new DragHelperCallback());
        dismissPending = false;
        super.onFinishInflate();
    }

    /**
     * onDismiss fires only when a drag or settle ends in the idle state and the last release chose
     * the open position.
     */
    private void notifyDismiss() {
        if (dismissPending) {
            dragListener.onDismiss();
        }
    }

    private void onDragStart() {
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(this);
    }

    public boolean isDragging() {
        // Settling counts as dragging, so touches keep going to the helper while the view
        // animates.
        return dragState == ViewDragHelper.STATE_DRAGGING || dragState == ViewDragHelper.STATE_SETTLING;
    }

    private boolean shouldIntercept(MotionEvent event){
        return dragListener.canDrag() || !isTouchOnExceptionChild(event);

    }

    /**
     * Compares raw screen Y with the child's on-screen bounds; both edges are excluded.
     */
    private boolean isTouchOnExceptionChild(MotionEvent event) {
        // whether the touch lies vertically within the exceptionChild
        if(exceptionChild != null) {
            int[] location = new int[2];
            exceptionChild.getLocationOnScreen(location);
            int viewBottom = location[1] + exceptionChild.getMeasuredHeight();
            int viewTop = location[1];
            int touchedY = (int)event.getRawY();

            return touchedY > viewTop && touchedY < viewBottom;
        }else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /**
         * shouldIntercept()
         * Only when the listener allows dragging
         * or the touch isn't inside the exception view
         */
        if(shouldIntercept(ev) && dragHelper.shouldInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.height = h;
        updateDragRange();
    }

    private void updateDragRange() {
        // Truncated to whole pixels: a height of 1000 and 0.2 give 200. Before the first size
        // change the height is 0, so the range is 0.
        this.dragRange = (int) (height * verticalDragRangePercentage);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDragging()) {
            dragHelper.processTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void setDragThreshold(float threshold) {
        dragThreshold = threshold;
    }

    public void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public void setExceptionChild(int exceptionChildId) {
        this.exceptionChild = findViewById(exceptionChildId);
    }

    public void setOpenSpeedLimit(int limit) {
        this.openSpeedLimit = limit;
    }

    public void setVerticalDragRangePercentage(float percentage) {
        this.verticalDragRangePercentage = percentage;
        updateDragRange();
    }

    public class DragHelperCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only captures the view's Id equals to drag_inner_layout
            return child.getId() == R.id.drag_inner_layout;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return dragRange;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Repeated states are ignored. dragState is updated last so the checks above still see
            // the previous state.
            if (state == dragState) return;

            if ((dragState == ViewDragHelper.STATE_DRAGGING || dragState == ViewDragHelper.STATE_SETTLING) &&
                    state == ViewDragHelper.STATE_IDLE) {
                // the view stopped dragging
                notifyDismiss();
            }

            if (state == ViewDragHelper.STATE_DRAGGING) {
                onDragStart();
            }

            dragState = state;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the top within [paddingTop, dragRange]; horizontal position is not clamped
            // here.
            return Math.min(Math.max(top, getPaddingTop()), dragRange);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            capturedTop = top;
            dragListener.onDragPositionChanged(capturedTop, dragRange);
        }

        /**
         * A release exactly at 0 clears the dismiss and one exactly at dragRange sets it, and
         * neither case settles. Otherwise velocity decides first, then position: with a range of
         * 200 and a threshold of 0.8, a top of 160 or more settles open.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean settleToOpen = false;
            if (capturedTop == 0) {
                dismissPending = false;
                return;
            }

            if (capturedTop == dragRange) {
                dismissPending = true;
                return;
            }

            if (yvel > openSpeedLimit) {
                // speed has priority over position
                settleToOpen = true;
            } else if (yvel < -openSpeedLimit) {
                settleToOpen = false;
            } else if (capturedTop >= dragRange * dragThreshold) {
                settleToOpen = true;
            } else {
                settleToOpen = false;
            }

            final int settleDestY = settleToOpen ? dragRange : 0;

            //  starts to settle view's position between each onViewPositionChanged(View, int, int, int, int)
            if (dragHelper.settleCapturedViewAt(0, settleDestY))
                ViewCompat.postInvalidateOnAnimation(DragDismissLayout.this);

            // Set after the settle starts; the helper reports idle only when that settle finishes,
            // so notifyDismiss reads this value.
            dismissPending = settleToOpen;
        }
    }
}
