/*
 * Routes one view's touch events to a list of child TouchDelegates, so one view can widen the hit
 * areas of several others. A gesture is bound to whichever delegate accepts its ACTION_DOWN. Later
 * move, up and cancel events go only to that delegate until up or cancel releases it.
 */
package com.prirovo.healthcare.FloatingActionButtonLibrary;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;

public class TouchDelegateGroup extends TouchDelegate {

    private static final Rect EMPTY_RECT = new Rect();

    private final ArrayList<TouchDelegate> touchDelegates = new ArrayList<>();
    /**
     * Starts false, and while false every event is rejected until setEnabled(true) is called.
     */
    private boolean enabled;
    private TouchDelegate currentDelegate;

    public TouchDelegateGroup(View uiElement) {
        // The superclass gets an empty rectangle because the overridden onTouchEvent never
        // consults it.
        super(EMPTY_RECT, uiElement);
    }

    public void addTouchDelegate(TouchDelegate touchDelegate) {
        touchDelegates.add(touchDelegate);
    }

    public void clearTouchDelegates() {
        touchDelegates.clear();
        // Dropping the current delegate keeps a gesture in progress from reaching a delegate that
        // is no longer in the list.
        currentDelegate = null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return false;
        }
        boolean res = false;
        TouchDelegate delegateOrNull = null;
        // getAction keeps the pointer-index bits, so multi-touch actions match no case and the
        // method returns false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Delegates are asked in insertion order; the first to accept wins, and the later
                // ones never see this down event.
                for (int i = 0; i < touchDelegates.size(); ++i) {
                    final TouchDelegate delegate = touchDelegates.get(i);
                    if (delegate.onTouchEvent(event)) {
                        currentDelegate = delegate;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                delegateOrNull = currentDelegate;
                break;
            case MotionEvent.ACTION_CANCEL:
                delegateOrNull = currentDelegate;
                currentDelegate = null;
                break;
            case MotionEvent.ACTION_UP:
                delegateOrNull = currentDelegate;
                currentDelegate = null;
                break;
        }
        if (delegateOrNull != null && delegateOrNull.onTouchEvent(event)) {
            res = true;
        }
        return res;
    }
}
