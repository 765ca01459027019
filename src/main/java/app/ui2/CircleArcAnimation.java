/*
 * Animates a CircleView's arc angle in a straight line from the angle the view holds when this
 * object is built to a target angle. Each frame writes the angle into the view and requests a
 * layout.
 */
package app.ui2;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.prirovo.healthcare.CircleView;

public class CircleArcAnimation extends Animation{
    private CircleView view;
    private float targetAngle;
    private float startAngle;

    public CircleArcAnimation(CircleView circleView, int angleTo) {
        // The start angle is captured at construction, not when the animation starts running.
        this.startAngle = circleView.getArcAngle();
        this.targetAngle = (float)angleTo;
        this.view = circleView;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // At interpolatedTime 1 the arc is set to targetAngle. Going from 90
        // towards 270 ends at 270.
        float desiredAngle = (targetAngle - this.startAngle) * interpolatedTime + this.startAngle;
        this.view.setArcAngle(desiredAngle);
        this.view.requestLayout();
    }
}
