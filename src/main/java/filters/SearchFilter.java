package filters;

import android.widget.Filter;

import com.prirovo.healthcare.DataTypes.RecipeBundle;

import java.util.ArrayList;
import java.util.List;

import app.ui2.ResultCallback;

/**
 * Text search over the recipe list. The list is the one the adapter shows: it is narrowed in
 * place to the recipes whose title or subtitle holds every word of the query, then the listener's
 * onFailure redraws the list.
 */
public class SearchFilter extends Filter {
    private final List<RecipeBundle> recipes;
    private final ResultCallback<RecipeBundle> listener;

    public SearchFilter(List<RecipeBundle> recipes, ResultCallback<RecipeBundle> listener) {
        super();
        this.recipes = recipes;
        this.listener = listener;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        List<RecipeBundle> matched = new ArrayList<>();
        String query = constraint == null ? "" : constraint.toString().trim().toUpperCase();
        String[] words = query.split("\\s+");
        for (RecipeBundle bundle : new ArrayList<>(recipes)) {
            String text = (bundle.recipe.title + " " + bundle.recipe.subtitle).toUpperCase();
            boolean match = true;
            for (String word : words) {
                if (!text.contains(word)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                matched.add(bundle);
            }
        }
        filterResults.values = matched;
        filterResults.count = matched.size();
        return filterResults;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        List<RecipeBundle> matched = (List<RecipeBundle>) results.values;
        recipes.clear();
        recipes.addAll(matched);
        if (listener != null) {
            listener.onFailure();
        }
    }
}
