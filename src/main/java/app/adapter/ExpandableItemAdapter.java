/*
 * Shows groups as cards whose child rows are spliced into the flat items list just after the card
 * when it opens and cut out again when it closes. groups keeps the fixed card order, and
 * expandedGroups records which cards are open. getItemViewType treats any row equal to a group as
 * a card. A click on a card reaches onItemClick through onResult, which edits items in place and
 * sends matching range notifications so RecyclerView can animate. saveState records open cards by
 * their index in groups.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.expand.ExpandableViewHolder;
import app.expand.PlainViewHolder;
import app.model.ItemSource;
import callbacks.IntCallback;

/**
 * A list of cards that open to show their items. items holds what is shown, in order: each card
 * (an ItemSource), followed by its items while it is open. A click on a card opens or closes it
 * once setExpandable(true) was called.
 */
public abstract class ExpandableItemAdapter<GVH extends ExpandableViewHolder, CVH extends PlainViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IntCallback {
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_CHILD = 1;
    private static final String KEY_EXPANDED = "ExpandableItemAdapter.expanded";

    /**
     * The flat list the RecyclerView shows. Rows are edited in place, so every change must be
     * paired with a notify call covering the same positions.
     */
    protected List<Object> items;
    private final List<ItemSource> groups;
    private final List<ItemSource> expandedGroups = new ArrayList<>();
    private boolean expandable = false;

    public ExpandableItemAdapter(Context context, List<? extends ItemSource> groups) {
        // The two lists are separate copies, so splicing children into items never changes groups.
        this.groups = new ArrayList<>(groups);
        this.items = new ArrayList<>(groups);
    }

    public abstract GVH createListViewHolder(ViewGroup parent);

    public abstract CVH createCardViewHolder(ViewGroup parent);

    public abstract void bindChallengeItem(GVH holder, int position, Object item);

    public abstract void bindCardViewHolder(CVH holder, int position, Object item);

    /** Shows every card closed. */
    public void initialize() {
        expandedGroups.clear();
        items = new ArrayList<>(groups);
        // The whole list is replaced, so only a full data-set notification keeps RecyclerView in
        // step.
        notifyDataSetChanged();
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /** Stores the positions of the open cards. */
    public void saveState(Bundle outState) {
        int[] open = new int[expandedGroups.size()];
        for (int i = 0; i < open.length; i++) {
            // Gives -1 for a group no longer in groups.
            open[i] = groups.indexOf(expandedGroups.get(i));
        }
        outState.putIntArray(KEY_EXPANDED, open);
    }

    @Override
    public void onResult(int position) {
        // A position outside 0..size-1, such as -1, is ignored rather than reaching items.get.
        if (position >= 0 && position < items.size()) {
            onItemClick(position);
        }
    }

    /** Opens or closes the card at this position. */
    public void onItemClick(int position) {
        Object item = items.get(position);
        if (!expandable || !(item instanceof ItemSource)) {
            return;
        }
        ItemSource group = (ItemSource) item;
        List<Object> children = group.getItems();
        // A null child list counts as zero children, so the card still toggles but no rows move.
        int count = children == null ? 0 : children.size();
        // Closing removes the current size of getItems() worth of rows after the card, so the
        // child list must not have changed size since the card opened. Example: with A having two
        // children, items [A, B] becomes [A, a1, a2, B] on opening, and closing removes index 1
        // twice.
        if (expandedGroups.remove(group)) {
            for (int i = 0; i < count; i++) {
                items.remove(position + 1);
            }
            notifyItemRangeRemoved(position + 1, count);
        } else {
            expandedGroups.add(group);
            if (count > 0) {
                items.addAll(position + 1, children);
            }
            notifyItemRangeInserted(position + 1, count);
        }
        // Rebinds the card itself so onBindViewHolder passes the new open state to setExpanded.
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return groups.contains(items.get(position)) ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) {
            GVH holder = createListViewHolder(parent);
            holder.clearExpandView();
            // Registers this adapter, which is an IntCallback, as the listener of the card holder.
            holder.setListener(this);
            return holder;
        }
        return createCardViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (getItemViewType(position) == TYPE_GROUP) {
            // The unchecked casts hold only while getItemViewType gives the same answer here as it
            // did in onCreateViewHolder.
            GVH groupHolder = (GVH) holder;
            groupHolder.setExpanded(expandedGroups.contains(item));
            bindChallengeItem(groupHolder, position, item);
        } else {
            bindCardViewHolder((CVH) holder, position, item);
        }
    }
}
