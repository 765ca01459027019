/*
 * Shows recipe bundles as cards with a title, a subtitle and an image loaded through Picasso.
 * Tapping a card opens a RecipePagerFragment at that position. Filtering goes through a
 * SearchFilter built over the same list and result callback that were passed to the constructor.
 * getFilter builds a new one only if the field is null.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.CropSquareTransformation;
import app.ui2.RecipePagerFragment;
import app.ui2.ResultCallback;
import app.ui2.RoundedTransform;

import com.prirovo.healthcare.DataTypes.RecipeBundle;
import com.prirovo.healthcare.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import filters.SearchFilter;

public class RecipeAdapter extends RecyclerView.Adapter<RecipeAdapter.RecipeHolder> implements Filterable
{
	List<RecipeBundle> recipes;
	private ResultCallback<RecipeBundle> listener;
	private Filter filter;

	public RecipeAdapter( List<RecipeBundle> items, ResultCallback<RecipeBundle> listener ) {
		this.recipes = items;
		this.listener = listener;
		this.filter = new SearchFilter( items, listener );
	}

	/**
	 * Hands the pager the whole list and the start position, then replaces whatever fills
	 * rl_food_screen. The transaction goes on the back stack, so pressing back returns to the
	 * list. The row's context must be an AppCompatActivity, or the cast fails.
	 */
	private void openRecipe( int position, View view ) {
		Fragment screen = RecipePagerFragment.newInstance( recipes, position );
		((AppCompatActivity)view.getContext())
			.getSupportFragmentManager().beginTransaction()
			.replace( R.id.rl_food_screen, screen )
			.setReorderingAllowed( true )
			.addToBackStack( null )
			.commit();
	}

	@Override
	public Filter getFilter() {
		if ( filter == null ) filter = new SearchFilter( recipes, listener );
		return filter;
	}

	@Override
	public int getItemCount() { return recipes.size(); }

	@Override
	public void onBindViewHolder( @NonNull RecipeHolder holder, int position )
	{
		RecipeBundle bundle = recipes.get( position );                      // bind data
		// Newlines in the title and subtitle become spaces, so line breaks in the data don't split
		// the text.
		holder.titleView.setText( bundle.recipe.title.replaceAll( "\n", " " ) );
		holder.subtitleView.setText( bundle.recipe.subtitle.replaceAll( "\n", " " ) );
		// Both branches apply the same square crop and then the rounding, so a card without an
		// image_url still shows a fixed header image with the same shape.
		if ( bundle.recipe.image_url != null ) {
			Picasso.get().load( bundle.recipe.image_url )
				.transform( new CropSquareTransformation() )
				.transform( new RoundedTransform( 50, 4 ) )
				.into( holder.imageView );
		}
		else {
			Picasso.get()
				.load( "https://images.example/uploads/header.jpg" )
				.transform( new CropSquareTransformation() )
				.transform( new RoundedTransform( 50, 4 ) )
				.into( holder.imageView );
		}
		// The listener captures position at bind time, so it stays correct only while the list is
		// not changed without a rebind.
		holder.cardView.setOnClickListener( (v) -> openRecipe( position, v ) );// set click listener
	}

	@NonNull
	@Override
	public RecipeHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
	{
		View root = LayoutInflater.from( parent.getContext() ).inflate( R.layout.card_recipe, parent, false );
		RecipeHolder holder = new RecipeHolder( root );
		return holder;
	}

	public static class RecipeHolder extends RecyclerView.ViewHolder
	{
		TextView titleView, subtitleView;
		ImageView imageView;
		CardView cardView;
		public RecipeHolder( @NonNull View itemView ) {
			super( itemView );
			titleView = itemView.findViewById( R.id.recipe_title );
			subtitleView = itemView.findViewById( R.id.recipe_description );
			imageView = itemView.findViewById( R.id.recipe_image );
			cardView = itemView.findViewById( R.id.recipe_card );
		}
	}
}
