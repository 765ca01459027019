package app.data;

import android.widget.Filter;

import com.prirovo.healthcare.DataTypes.MealContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SuggestionFilter extends Filter {

    private ItemsListener adapter;

    private List<SuggestionItem> items;

    public boolean unfiltered;

    // ids of meal contents that are kept in the unfiltered list regardless of their display value
    public List<Long> selectedIds;

    // items shown when no query is entered
    public List<SuggestionItem> filteredItems;

    /**
     * allItems is held by reference, so later changes to that list show up in the next filtering.
     */
    public SuggestionFilter(List<SuggestionItem> allItems, ItemsListener adapter) {
        this.adapter = adapter;
        this.selectedIds = new ArrayList<>();
        this.items = allItems;
        this.unfiltered = true;
    }

    public boolean isUnfiltered() {
        return unfiltered;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // A null or empty constraint shows the unfiltered list.
        if (constraint != null && constraint.length() > 0) {
            unfiltered = false;
            // Matching is case-insensitive because both sides are upper-cased. A constraint of
            // only spaces trims to "", so every item matches at the exact or prefix steps and the
            // filter applies no narrowing.
            String querystring = constraint.toString().toUpperCase().trim();
            List<SuggestionItem> results = new ArrayList<>();

            // exact matches of mainLabel (name)
            List<SuggestionItem> exactMainMatches = new ArrayList<>();
            // exact matches of subLabel (subtitle)
            List<SuggestionItem> exactSubMatches = new ArrayList<>();

            // prefix (starting) matches of mainLabel/ labels strating with querystring
            List<SuggestionItem> strictMainPrefixMatches = new ArrayList<>();
            // prefix (starting) matches of subLabel/ labels strating with querystring
            List<SuggestionItem> strictSubPrefixMatches = new ArrayList<>();

            List<SuggestionItem> subStartWordSearchMatches = new ArrayList<>();
            List<SuggestionItem> mainStartWordSearchMatches = new ArrayList<>();

            // matches for items where the mainLabel contains a query token
            List<SuggestionItem> mainItemSearchMatches = new ArrayList<>();
            // matches for items where the subLabel contains a query token
            List<SuggestionItem> subItemSearchMatches = new ArrayList<>();


            // check if querystring is equal to the mainLabel (name)
            // if not, check if querystring is equal to the subLabel (subtitle)
            // if not, check if the mainLabel starts with querystring
            // if not, check if the subLabel starts with querystring
            // if not, match every query token against the words of both labels
            String[] queryArray = querystring.split(" ");
            for (int i = 0; i < items.size(); i++) {
                String mainLabel = items.get(i).getSuggestionLabel().toUpperCase().trim();
                String subLabel = items.get(i).getSuggestionSubLabel().toUpperCase().trim();
                if (mainLabel.contentEquals(querystring)) {
                    exactMainMatches.add(items.get(i));
                } else if (subLabel.contentEquals(querystring)) {
                    exactSubMatches.add(items.get(i));
                } else if (mainLabel.length() >= querystring.length() && mainLabel.substring(0, querystring.length()).contains(querystring)) {
                    strictMainPrefixMatches.add(items.get(i));
                }else if (subLabel.length() >= querystring.length() && subLabel.substring(0, querystring.length()).contains(querystring)) {
                    strictSubPrefixMatches.add(items.get(i));
                } else {
                    // 0 = no matches
                    // 1 = sublabel contains match
                    // 2 = mainlabel contains match
                    // 3 = sublabel startWord match
                    // 4 = mainlabel startWord match / most specific match
                    int itemFilterBy = 0;
                    // number of querystring tokens found in main- or subLabel (Meal name or ingredients)
                    int itemMatchValue = 0;
                    for (String q : queryArray) {
                        // check if the query is a start_with in any of the words of a label
                        boolean labelStartsWithQ = false;
                        for (String s : mainLabel.split(" ")) {
                            if (s.length() >= q.length() && s.substring(0, q.length()).toUpperCase().contains(q)) {
                                labelStartsWithQ = true;
                                break;
                            }
                        }
                        if (labelStartsWithQ) {
                            itemMatchValue += 1;
                            itemFilterBy = Math.max(itemFilterBy, 4);
                            continue;
                        } else {
                            for (String s : subLabel.split(" ")) {
                                if (s.length() >= q.length() && s.substring(0, q.length()).toUpperCase().contains(q)) {
                                    labelStartsWithQ = true;
                                    break;
                                }
                            }
                            if (labelStartsWithQ) {
                                itemMatchValue += 1;
                                itemFilterBy = Math.max(itemFilterBy, 3);
                                continue;
                            }
                        }

                        if (mainLabel.contains(q)) {
                            itemMatchValue += 1;
                            itemFilterBy = Math.max(itemFilterBy, 2);
                        } else if (subLabel.contains(q)) {
                            itemMatchValue += 1;
                            itemFilterBy = Math.max(itemFilterBy, 1);
                        }
                    }
                    // An item is kept only if every token matched somewhere. For example, "RED
                    // APP" against main "APPLE PIE" and sub "RED WINE" gives RED=3 and APP=4, 2 of
                    // 2 tokens, so the item goes in the mainlabel startWord bucket.
                    if(itemMatchValue==queryArray.length) {
                        switch (itemFilterBy) {
                            case 1:
                                subItemSearchMatches.add(items.get(i));
                                break;
                            case 2:
                                mainItemSearchMatches.add(items.get(i));
                                break;
                            case 3:
                                subStartWordSearchMatches.add(items.get(i));
                                break;
                            case 4:
                                mainStartWordSearchMatches.add(items.get(i));
                                break;
                        }
                    }
                }

            }

            // Buckets are appended from most to least specific. Exact main matches and the two
            // contains buckets keep the order of items; the rest are sorted.
            results.addAll(exactMainMatches);
            results.addAll(sortByTimesLogged(exactSubMatches));
            results.addAll(sortByTimesLogged(strictMainPrefixMatches));
            results.addAll(sortByTimesLogged(strictSubPrefixMatches));

            results.addAll(sortByTimesLogged(mainStartWordSearchMatches));
            results.addAll(sortByTimesLogged(subStartWordSearchMatches));

            results.addAll(mainItemSearchMatches);
            results.addAll(subItemSearchMatches);

            filterResults.count = results.size();
            filterResults.values = results;

        } else {
            // Filter runs performFiltering on a worker thread, so unfiltered and filteredItems are
            // written off the UI thread.
            unfiltered = true;
            // original list without filter
            if(items.size()>0)  {
                filteredItems = new ArrayList<>();
                // skip meal contents with a display value below 2 unless they are selected
                for(SuggestionItem si : items) {
                    if(si instanceof MealContent) {
                        MealContent mc = (MealContent)si;
                        // selectedIds is a list, so each lookup scans it linearly.
                        if(mc.display<2 && !selectedIds.contains(mc.getId())) {
                            continue;
                        }
                        filteredItems.add(mc);
                    } else {
                        filteredItems.add(si);
                    }
                }
                filterResults.count = filteredItems.size();
                filterResults.values = filteredItems;
            } else {
                filterResults.count = items.size();
                filterResults.values = items;
            }
        }

        return filterResults;
    }

    // sort list of items by times logged, most logged first
    private List<SuggestionItem> sortByTimesLogged(List<SuggestionItem> matches) {
        // Keying by item collapses duplicates under equals/hashCode into one entry.
        Map<SuggestionItem, Integer> map = new LinkedHashMap<>();
        List<SuggestionItem> sortedList = new ArrayList<>();

        for (SuggestionItem item : matches) {
            map.put(item, item.getTimesLogged());
        }
        List<Map.Entry<SuggestionItem, Integer>> li = new ArrayList<>(map.entrySet());
        // The sort is stable and ascending, and the reverse puts the most logged first. Ties come
        // out in reverse input order: A(3), B(5), C(3) becomes B, C, A.
        Collections.sort(li, (o1, o2) -> Integer.compare(o1.getValue(), o2.getValue()));
        Collections.reverse(li);
        for(Map.Entry<SuggestionItem, Integer> entry: li) {
            sortedList.add(entry.getKey());
        }

        return sortedList;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults filterResults) {
        // The adapter gets its own copy, so it never holds items or filteredItems directly.
        List<SuggestionItem> newList = new ArrayList<>();
        newList.addAll((List<SuggestionItem>) filterResults.values);
        adapter.onItemsChanged(newList);
        adapter.notifyDataSetChanged();
    }

}
