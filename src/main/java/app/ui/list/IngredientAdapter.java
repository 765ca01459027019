/*
 * Binds a list of RecipeContent items into ingredient rows. Each row shows a name with newlines
 * flattened, a quantity drawn with ½ or ¼ glyphs where they fit, and a units label looked up in
 * Units.LABEL. The adapter keeps the list it was given, so later changes to that list appear only
 * after the adapter is notified.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.RecipeContent;
import com.prirovo.healthcare.DataTypes.Units;
import com.prirovo.healthcare.R;

import java.util.List;
import java.util.Locale;

public class IngredientAdapter extends RecyclerView.Adapter<IngredientAdapter.IngredientHolder> {
	List<RecipeContent> ingredients;

	public IngredientAdapter( List<RecipeContent> items ) { this.ingredients = items; }

	/**
	 * Checks halves before quarters. For example, 1.5 gives 15 % 10 == 5, so "1½", and 2.25 gives
	 * 225 % 100 == 25, so "2¼". For 0.5 and 0.25 the leading 0 is dropped, and anything else, such
	 * as 0.75, falls to decimal formatting.
	 */
	private String formatQuantity( float quantity ) {
		String result = "";
		if ( ( quantity * 10 ) % 10 == 5 ) {
			int remainder = (int) quantity;
			if ( remainder > 0 ) result = remainder + "\u00BD";
			else result = "\u00BD";
		}
		else if ( ( quantity * 100 ) % 100 == 25 ) {
			int num = (int) quantity;
			if ( num > 0 ) result = num + "\u00BC";
			else result = "\u00BC";
		}
		else if ( quantity == 0 ) {
			result = "";
		}
		else {
			// Locale.US keeps a dot as the separator, which the regex below relies on. For
			// example, 2.0 becomes "2.00" and then "2", and 0.30 becomes "0.3".
			result = String.format( Locale.US, "%.2f", quantity );
			result = result.replaceAll( "\\.?0*$", "" );
		}
		return result;
	}

	@Override
	public void onBindViewHolder( @NonNull IngredientHolder holder, int position ) {
		RecipeContent ingredient = ingredients.get( position );
		holder.nameView.setText( ingredient.label.replaceAll( "\n", " " ) );
		holder.quantityView.setText( formatQuantity( ingredient.quantity ) );
		String units = Units.LABEL.get( ingredient.units_id );
		// A missing or "n/a" label leaves the units column blank.
		if ( units == null || units.equals( "n/a" ) ) units = "";
		units = units.trim();
		// Only these four unit ids get a space between the number and the label.
		if ( ingredient.units_id == 12
			|| ingredient.units_id == 10
			|| ingredient.units_id == 1
			|| ingredient.units_id == 9 )
			units = " " + units;
		holder.unitsView.setText( units );
	}

	@Override
	public int getItemCount() { return ingredients.size(); }

	@NonNull
	@Override
	public IngredientHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ) {
		View root = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_in_ingredients, parent, false );
		IngredientHolder holder = new IngredientHolder( root );
		return holder;
	}

	public static class IngredientHolder extends RecyclerView.ViewHolder {
		TextView nameView, quantityView, unitsView;
		public IngredientHolder( @NonNull View itemView ) {
			super( itemView );
			nameView = itemView.findViewById( R.id.ingredient_name );
			quantityView = itemView.findViewById( R.id.ingredient_quantity );
			unitsView = itemView.findViewById( R.id.ingredient_quantity_units );
		}
	}
}
