package app.data;

import java.util.List;

/**
 * Used to notify the view when its items have been updated.
 */
public interface ItemsListener {
    /**
     * Gets the updated items as one list. notifyDataSetChanged passes none.
     */
    void onItemsChanged(List<SuggestionItem> items);
    void notifyDataSetChanged() ;
}
