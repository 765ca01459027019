/*
 * Callback receiving a RecyclerView's recycler and state while children are laid out.
 */
package app.recycler;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerLayoutCallback {
    void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state);
}
