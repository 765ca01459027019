/*
 * Adapter for the list of foods matched by name. Each row shows the food description and a 1-based
 * rank. The row's good/bad radio group is not bound here; BarcodeResultFragment reads it later by
 * walking the RecyclerView's child views.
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

public class SimilarFoodsAdapter extends RecyclerView.Adapter<SimilarFoodsAdapter.SimilarFoodViewHolder>
{
    /**
     * Used as given; getItemCount is its length, so the array must not be null.
     */
    private Prediction.SimilarFoods[] similarFoods;

    public SimilarFoodsAdapter(Prediction.SimilarFoods[] foods)
    {
        similarFoods = foods;
    }

    @Override
    public void onBindViewHolder(@NonNull SimilarFoodViewHolder holder, int position)
    {
        holder.foodName.setText(similarFoods[position].food_desc);
        // Ranks start at 1, so position 0 shows "1. ".
        String rank = (position + 1) + ". ";
        holder.rank.setText(rank);
    }

    @Override
    public int getItemCount()
    {
        return similarFoods.length;
    }

    @NonNull
    @Override
    public SimilarFoodsAdapter.SimilarFoodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.barcode_similar_foods_item, parent, false);
        return new SimilarFoodsAdapter.SimilarFoodViewHolder(v);
    }

    static class SimilarFoodViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView foodName;
        public final TextView rank;

        public SimilarFoodViewHolder(View v)
        {
            super(v);
            foodName = v.findViewById(R.id.similar_food_name);
            rank = v.findViewById(R.id.similar_food_rank);
            // The selection is read through the row view by readSimilarFoodVotes, not kept in this
            // holder.
            RadioGroup radioGroup = v.findViewById(R.id.similar_foods_good_bad);
        }
    }
}
