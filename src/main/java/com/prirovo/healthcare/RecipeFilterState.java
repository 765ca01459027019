/*
 * Holds the recipe filter selection, a list of category ids and a list of FODMAP components, and
 * applies it to a recipe list. The filter panel edits the selection through the FilterSelection
 * methods. getFilterSummary then removes recipes that fail the filters from the list given to the
 * constructor, in place, and returns a comma-joined label for the selection. refresh passes
 * control to the listener. Both selection lists start empty.
 */
package com.prirovo.healthcare;

import com.prirovo.healthcare.DataTypes.FilterComponent;
import com.prirovo.healthcare.DataTypes.RecipeBundle;
import com.prirovo.healthcare.DataTypes.RecipeCategoryMappings;

import java.util.function.Predicate;
import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.List;

import app.ui2.ResultCallback;

public class RecipeFilterState implements RecipeFilterFragment.FilterSelection
{
	/**
	 * The caller's list, narrowed in place by getFilterSummary; nothing here puts removed recipes
	 * back.
	 */
	private final List<RecipeBundle> recipes;
	private final List<Integer> selectedCategoryIds;
	private final List<FilterComponent> selectedComponents;
	private final ResultCallback<RecipeBundle> listener;
	private final List<RecipeCategoryMappings> categoryMappings;


   public RecipeFilterState(final List<RecipeBundle> recipes, final List<RecipeCategoryMappings> categoryMappings,
						   final ResultCallback<RecipeBundle> listener) {
			   this.recipes = recipes;
			   this.selectedCategoryIds = new ArrayList<>();
			   this.selectedComponents = new ArrayList<>();
			   this.listener = listener;
			   this.categoryMappings = categoryMappings;
    }

	@Override
	public boolean hasCategory(final int categoryId) {
		return this.selectedCategoryIds.contains(categoryId);
	}

	@Override
	public void removeComponent(final FilterComponent comp) {
    	// List.remove relies on FilterComponent.equals and removes only the first match.
    	this.selectedComponents.remove(comp);
	}

	@Override
	public void removeCategory(final int categoryId) {
    	// removeIf drops every occurrence, which matters because addCategory does not check for
    	// duplicates.
    	this.selectedCategoryIds.removeIf((Predicate<Integer>) (id) -> { return categoryId == id; });
	}

	@Override
	public void clearComponents() {
    	this.selectedComponents.clear();
	}

	@Override
	public boolean hasComponent(final FilterComponent comp) {
		return this.selectedComponents.contains(comp);
	}

	@Override
	public void setRange(final float minValue, final float maxValue) {
		// Updates the component objects in place, so the instances the panel added take on the new
		// bounds.
		for(FilterComponent comp : this.selectedComponents) {
			comp.setMin_value(minValue);
			comp.setMax_value(maxValue);
		}
	}

	@Override
	public boolean hasComponents() {
		return this.selectedComponents.size() > 0;
	}

	@Override
	public boolean hasCategories() {
		return this.selectedCategoryIds.size() > 0;
	}

	@Override
	public void addCategory(final int categoryId)  {
		this.selectedCategoryIds.add(categoryId);
	}

	/**
	 * Order matters: onSuccess runs before onFailure.
	 */
	@Override
	public void refresh() {
		listener.onSuccess();
		listener.onFailure();
	}

	@Override
	public boolean hasAnyFilter()  {
		return this.selectedCategoryIds.size() > 0 || this.selectedComponents.size() > 0;
	}

	@Override
	public void addComponent(final FilterComponent component) {
		this.selectedComponents.add(component);
	}

	@Override
	public void clearCategories() {
		this.selectedCategoryIds.clear();
	}

	/**
	 * Category ids are matched to recipes through categoryMappings, keyed by each recipe's
	 * creation timestamp. With no categories or only -2, the category step is skipped.
	 */
	public String getFilterSummary() {
		final List<RecipeBundle> filterRecipe = new ArrayList<>();
		final List<Long> regular = new ArrayList<>();
		final List<Long> lowfodmap = new ArrayList<>();
		if(this.selectedCategoryIds.size() == 0 || (this.selectedCategoryIds.size() == 1 && this.selectedCategoryIds.get(0) == -2)) {

		} else {
			for(final RecipeCategoryMappings maps : this.categoryMappings) {
				// Every mapping with rtid 0 marks its recipe as low FODMAP, whether or not that
				// category is selected.
				if (maps.rtid == 0) {
					lowfodmap.add(maps.recipe_created_on);
				} else if(this.selectedCategoryIds.contains(maps.rtid))
					regular.add(maps.recipe_created_on);
			}
			// Removed at once, so the next step only checks recipes that are low FODMAP. Example:
			// {0, 2} keeps recipes mapped to both rtid 0 and Lunch.
			if(this.selectedCategoryIds.contains(0)) {
				//drop recipes that are not low fodmap
				for (final RecipeBundle bundle : this.recipes) {
					if (!lowfodmap.contains(bundle.recipe.recipe_created_on))
						filterRecipe.add(bundle);
				}
				this.recipes.removeAll(filterRecipe);
				filterRecipe.clear();
			}
			// Recipes with no mapping to any selected specific category are collected here and
			// removed together with the component failures at the end.
			if (this.selectedCategoryIds.stream().anyMatch(id -> id != 0 && id != -2))
			for (final RecipeBundle bundle : this.recipes) {
				if (!regular.contains(bundle.recipe.recipe_created_on))
					filterRecipe.add(bundle);
			}
		}
		for(final FilterComponent component : selectedComponents) {
			for(final RecipeBundle bundle : this.recipes) {
				// Component ids outside the switch, such as 0, keep the minimum as their value, so
				// they pass whenever min ≤ max.
				float value = component.getMin_value();
				switch(component.getCompenent_id()) {
					case 1:
						value = bundle.fodmap_results.fructose_percentage * 10;
						break;
					case 2:
						value = bundle.fodmap_results.lactose_percentage * 10;
						break;
					case 3:
						value = bundle.fodmap_results.sorbitol_percentage * 10;
						break;
					case 4:
						value = bundle.fodmap_results.inulin_percentage * 10;
						break;
					case 6:
						value = bundle.fodmap_results.mannitol_percentage * 10;
						break;
					case 7:
						value = bundle.fodmap_results.fos_percentage * 10;
						break;
					case 8:
						value = bundle.fodmap_results.gos_percentage * 10;
						break;
				}
				// Both bounds are inclusive. Example: a fructose_percentage of 0.45 scales to 4.5,
				// so the recipe is dropped under the range 0–3 and kept under 0–5.
				if(component.getMin_value() > value || value > component.getMax_value())
					filterRecipe.add(bundle);
			}
		}
		this.recipes.removeAll(filterRecipe);
		// The "all" entries -2 and 0 label as empty strings. Example: categories {3, 9} with
		// fructose give "Breakfast, Contains Alcohol, Fructose".
		final String categoryNames = this.selectedCategoryIds.stream().map(id -> categoryName(id)).
			collect(Collectors.joining(", "));
		final String compNames = this.selectedComponents.stream().map(comp -> componentLabel(comp)).
			collect(Collectors.joining(", "));
		if(categoryNames.length() > 0 && compNames.length() > 0)
			return categoryNames + ", " + compNames;
		else if(categoryNames.length() > 0)
			return categoryNames;
		else if(compNames.length() > 0)
			return compNames;
		else
			return "";
	}

	/**
	 * Any id not listed, including -2, yields an empty string.
	 */
	private String categoryName(final int categoryId) {
		switch(categoryId) {
			case 0:
				return "Low FODMAP Only";
			case 1:
				return "Dinner";
			case 2:
				return "Lunch";
			case 3:
				return "Breakfast";
			case 4:
				return "Snacks";
			case 5:
				return "Sides";
			case 6:
				return "Dessert";
			case 7:
				return "Quick & Easy";
			case 8:
				return "High Fibre";
			case 9:
				return "Contains Alcohol";
		}

		return "";
	}

	private String componentLabel(final FilterComponent comp) {
		return fodmapName(comp.getCompenent_id());
	}

	/**
	 * Ids follow the component switch in getFilterSummary; 0 and unlisted ids yield an empty
	 * string.
	 */
	private String fodmapName(final int componentId) {
		switch(componentId) {
			case 1:
				return "Fructose";
			case 2:
				return "Lactose";
			case 3:
				return "Sorbitol";
			case 4:
				return "Inulin";
			case 6:
				return "Mannitol";
			case 7:
				return "FOS";
			case 8:
				return "GOS";
		}

		return "";
	}
}
