/*
 * Adapter for the list of ingredient matches. Each row shows a queried ingredient, the ingredient
 * it was matched to and a 1-based rank. Rows come from two parallel arrays in
 * matched_ingredients_full_desc, paired by position, and the row count is the separate count
 * matched_ingredients. Both arrays therefore need at least that many entries. The row's good/bad
 * radio group is read by BarcodeResultFragment through the row views.
 */
package app.barcode2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.Prediction;
import com.prirovo.healthcare.R;

public class SimilarIngredientsAdapter extends RecyclerView.Adapter<SimilarIngredientsAdapter.SimilarIngredientViewHolder>
{
    private Prediction.IngredientDetails ingredientDetails;

    public SimilarIngredientsAdapter(Prediction.IngredientDetails ingredientDetails)
    {
        this.ingredientDetails = ingredientDetails;
    }

    @Override
    public void onBindViewHolder(@NonNull SimilarIngredientViewHolder holder, int position)
    {
        // query_ingredients[position] and matched_ingredients[position] describe the same match,
        // so the two arrays must stay in the same order.
        holder.queryName.setText(ingredientDetails.matched_ingredients_full_desc.query_ingredients[position]);
        holder.matchedName.setText(ingredientDetails.matched_ingredients_full_desc.matched_ingredients[position]);
        String rank = (position + 1) + ". ";
        holder.rank.setText(rank);

    }

    @Override
    public int getItemCount()
    {
        // The count comes from the int field, not from an array length. Zero gives an empty list;
        // BarcodeResultFragment shows its "not found" view instead.
        return ingredientDetails.matched_ingredients;
    }

    @NonNull
    @Override
    public SimilarIngredientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.barcode_similar_ingredients_item, parent, false);
        return new SimilarIngredientViewHolder(v);
    }

    static class SimilarIngredientViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView rank;
        public final TextView queryName;
        public final TextView matchedName;

        public SimilarIngredientViewHolder(View v)
        {
            super(v);
            rank = v.findViewById(R.id.ingredient_rank);
            queryName = v.findViewById(R.id.ingredient_name);
            matchedName = v.findViewById(R.id.similar_ingredient_name);
            // The selection is read later by readSimilarIngredientVotes through the row view, not
            // kept in this holder.
            RadioGroup radioGroup = v.findViewById(R.id.similar_ingredients_good_bad);
        }
    }
}
