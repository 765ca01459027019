/*
 * Row view holder for a RecyclerView that can toggle an expanded state and show it by rotating an
 * indicator view inside the row. A bind method looks up that view and wires click handling, and
 * enableExpansion or disableExpansion decides whether rotation is applied. A click flips the
 * expanded flag through setExpanded and passes the row's layout position to the registered
 * IntCallback, which is where the caller reacts to the toggle.
 */
package app.expand;

import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.annotation.IdRes;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.IntCallback;

public class ExpandableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * expanded holds the current toggle state; expandEnabled gates all rotation work and stays
     * false until enableExpansion is called.
     */
    private boolean
            expanded = false,
            expandEnabled;
    private long animationDuration = 200;

    private View expandView;
    /**
     * Rotation reapplied when the view is bound or expansion is enabled; only onClick writes it,
     * setting it to 0.
     */
    private float rotation = 0;
    private IntCallback listener;

    private static final boolean supportsRotation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    public ExpandableViewHolder(View itemView) {
        super(itemView);
    }

    public void disableExpansion() {
        expandEnabled = false;
    }

    /**
     * Dereferences expandView, so one of the bind methods must run first.
     */
    public void enableExpansion(long animationDuration) {
        expandEnabled = true;
        this.animationDuration = animationDuration;
        if (supportsRotation) {
            expandView.setRotation(rotation);
        }
    }

    public void bindExpandView(@IdRes int expandViewId) {
        expandView = itemView.findViewById(expandViewId);
        itemView.setOnClickListener(this);
        expandView.setOnClickListener(this);
        if(supportsRotation && expandEnabled) {
            expandView.setRotation(rotation);
        }
    }

    /**
     * Unlike bindExpandView, only the indicator reacts to taps; the row itself gets no click
     * listener.
     */
    public void bindExpandViewNoClick(@IdRes int expandViewId) {
        expandView = itemView.findViewById(expandViewId);
        itemView.setOnClickListener(null);
        expandView.setOnClickListener(this);
        if(supportsRotation && expandEnabled) {
            expandView.setRotation(rotation);
        }
    }

    public void clearExpandView(){
        if(expandView != null){
            expandView.setOnClickListener(null);
        }
        itemView.setOnClickListener(this);
        expandEnabled = false;
    }

    public void setListener(IntCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Without a listener a click does nothing at all, not even toggling the state.
        if(listener != null) {
            if (expandView != null && expandEnabled) {
                RotateAnimation rotate = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotation = 0;
                rotate.setDuration(animationDuration);
                rotate.setFillAfter(true);
                expandView.startAnimation(rotate);
            }

            setExpanded(!expanded);

            listener.onResult(getLayoutPosition());
        }
    }

    /**
     * Sets the rotation of the side arrow (or expandingView).
     *
     * @param expanded, the expanded state of the view holder
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if(expandEnabled) {
            if (expanded && expandView != null && supportsRotation) {
                expandView.setRotation(180);
            } else {
                if (expandView != null && supportsRotation) {
                    expandView.setRotation(0);
                }
            }
        }

    }
}
