/*
 * Filters FoodSearchAdapter suggestions against a typed query. Android's Filter calls
 * performFiltering off the main thread, and publishResults then hands the list to the adapter and
 * hides its loading indicator. With matchAllWords set, an item is kept when every query word
 * appears anywhere in its label plus sub-label. Otherwise, matches are ranked into four buckets by
 * where the best word matched and joined in rank order. An empty query yields every Combo plus
 * every Food whose display value is at least 2.
 */
package app.data;

import android.widget.Filter;

import com.prirovo.healthcare.DataTypes.Combo;
import com.prirovo.healthcare.DataTypes.Food;

import java.util.ArrayList;
import java.util.List;

public class ChallengeFilter extends Filter {
    private FoodSearchAdapter adapter;
    private List<SuggestionItem> items;
    /**
     * Public switch between plain all-words containment and ranked matching. It is read on each
     * filtering pass.
     */
    public boolean matchAllWords = false;
    /**
     * Holds the upper-cased query, or null after an empty query, so readers must handle null.
     */
    public String lastQuery = "";

    public ChallengeFilter(List<SuggestionItem> items, FoodSearchAdapter adapter) {
        super();
        this.adapter = adapter;
        this.items = items;
    }

    public void setItems(List<SuggestionItem> items) {
        this.items = items;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // Match ranks, higher is better. An item's rank is the highest rank reached by any of its
        // query words.
        final int MATCHED_LABEL_WORD = 4;
        final int MATCHED_SUBLABEL_WORD = 3;
        final int MATCHED_LABEL_PART = 2;
        final int MATCHED_SUBLABEL_PART = 1;

        if (constraint != null && constraint.length() > 0) {
            lastQuery = constraint.toString().toUpperCase();
            List<SuggestionItem> matchedWordStartsInLabel = new ArrayList<>();
            List<SuggestionItem> matchedWordStartsInSubLabel = new ArrayList<>();
            List<SuggestionItem> matchedLabelPart = new ArrayList<>();
            List<SuggestionItem> subLabelContainsWord = new ArrayList<>();
            List<SuggestionItem> combinedResults = new ArrayList<>();

            // Splitting on single spaces turns a double space into an empty token. An empty token
            // matches every item in both modes, since any string contains "".
            String[] constraints = lastQuery.split(" ");
            for (int i = 0; i < items.size(); i++) {
                // every word must appear in label or sub-label
                if (matchAllWords) {
                    // Label and sub-label are joined with no separator, so a word can match across
                    // the join. Label "RED" with sub-label "APPLE" gives "REDAPPLE", which
                    // contains "DAP".
                    String categoryNames = items.get(i).getSuggestionLabel() + items.get(i).getSuggestionSubLabel();
                    boolean result = true;
                    for (int j = 0; result && j < constraints.length; j++) {
                        if (!categoryNames.toUpperCase().contains(constraints[j])) {
                            result = false;
                        }
                    }
                    if (result) {
                        combinedResults.add(items.get(i));
                    }
                }
                // order by match position (exact-ish word match, substring of word, part of string)
                else {
                    // where in string constraint is found:
                    int ordering = 0;
                    int numMatches = 0;
                    // Each query word is tested, in order, for a label word prefix, a sub-label
                    // word prefix, a label substring, then a sub-label substring. Only the first
                    // test that succeeds counts. Example: query "GLU FREE" against label "Gluten
                    // Free Bread": both words prefix label words, giving numMatches 2 and rank 4.
                    for (String cons : constraints) {
                        // check if any word starts with substring
                        boolean wordMatch = false;
                        for (String word : items.get(i).getSuggestionLabel().split(" ")) {
                            // The length check keeps substring in range. A query word longer than
                            // the label word cannot match here.
                            if (word.length() >= cons.length() && word.substring(0, cons.length()).toUpperCase().contains(cons)) {
                                wordMatch = true;
                                break;
                            }
                        }
                        if (wordMatch) {
                            numMatches++;
                            ordering = Math.max(ordering, MATCHED_LABEL_WORD);
                        } else {
                            // check if any word of the sub-label starts with substring
                            wordMatch = false;
                            for (String word : items.get(i).getSuggestionSubLabel().split(" ")) {
                                if (word.length() >= cons.length() && word.substring(0, cons.length()).toUpperCase().contains(cons)) {
                                    wordMatch = true;
                                    break;
                                }
                            }
                            if (wordMatch) {
                                numMatches++;
                                ordering = Math.max(ordering, MATCHED_SUBLABEL_WORD);
                            } else {
                                if (items.get(i).getSuggestionLabel().toUpperCase().contains(cons)) {
                                    numMatches++;
                                    ordering = Math.max(ordering, MATCHED_LABEL_PART);
                                } else if (items.get(i).getSuggestionSubLabel().toUpperCase().contains(cons)) {
                                    numMatches++;
                                    ordering = Math.max(ordering, MATCHED_SUBLABEL_PART);
                                }
                            }
                        }
                    }
                    // An item is kept only if every query word matched somewhere. Its bucket
                    // follows the best rank, so one strong word lifts an item whose other words
                    // matched only as substrings.
                    if (numMatches == constraints.length) {
                        switch (ordering) {
                            case MATCHED_LABEL_WORD:
                                matchedWordStartsInLabel.add(items.get(i));
                                break;

                            case MATCHED_SUBLABEL_WORD:
                                matchedWordStartsInSubLabel.add(items.get(i));
                                break;

                            case MATCHED_LABEL_PART:
                                matchedLabelPart.add(items.get(i));
                                break;

                            case MATCHED_SUBLABEL_PART:
                                subLabelContainsWord.add(items.get(i));
                                break;
                        }
                    }
                }
            }

            // Buckets are appended best first. Within each bucket, items keep their original list
            // order.
            if (!matchAllWords) {
                combinedResults.addAll(matchedWordStartsInLabel);
                combinedResults.addAll(matchedWordStartsInSubLabel);
                combinedResults.addAll(matchedLabelPart);
                combinedResults.addAll(subLabelContainsWord);
            }

            filterResults.count = combinedResults.size();
            filterResults.values = combinedResults;

        } else {
            // Items that are not a Combo are cast to Food, so the list must hold only those two
            // kinds.
            lastQuery = null;
            List<SuggestionItem> nlist = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof Combo) {
                    nlist.add(items.get(i));
                } else if (((Food) items.get(i)).display >= 2) {
                    nlist.add(items.get(i));
                }
            }
            filterResults.count = nlist.size();
            filterResults.values = nlist;
        }
        return filterResults;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Replaces the adapter's list with the filtered list object itself, then refreshes the
        // view.
        adapter.items = (List<SuggestionItem>) results.values;
        adapter.notifyDataSetChanged();
        adapter.setLoadingVisible(false);
    }
}
