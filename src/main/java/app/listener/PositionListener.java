/*
 * Callback contract that reports integer state changes and position changes to subclasses.
 */
package app.listener;

public abstract class PositionListener {
    public abstract void onStateChanged(int newState);
    public abstract void onPositionChanged(int newPosition);
}
