/*
 * Full-screen panel for choosing recipe filters: category toggles, FODMAP component toggles and a
 * 0–10 range seek bar, all written into a FilterSelection supplied through setFilterState. Two
 * static maps tie filter ids to RoundCheckView ids. Category -2 and component 0 act as "all"
 * buttons: choosing a specific entry removes them, and removing the last specific entry brings
 * them back. Range changes update minValue and maxValue and are copied into each selected
 * component. Apply calls the listener and closes. Close, apply and drag-to-dismiss all pop the
 * back stack and hide the action bar. restoreState aligns the buttons and seek bar with the state
 * when the view is built and after a reset.
 */
package com.prirovo.healthcare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.prirovo.healthcare.DataTypes.FilterComponent;
import com.prirovo.healthcare.DataTypes.RecipeBundle;

import java.util.HashMap;
import java.util.Map;

import app.ui2.ResultCallback;

public class RecipeFilterFragment extends Fragment
{
	/**
	 * Current range bounds, 0 and 10 by default; every FilterComponent built here for adding,
	 * removing or lookup carries these bounds.
	 */
	float minValue;
	float maxValue;
	/**
	 * Category id to button view id. The category click handler finds the tapped button's entry by
	 * comparing view ids, and -2 is the "all categories" button.
	 */
	static final Map<Integer, Integer> categoryViewIds = new HashMap()
	{
		{
			put(-2, R.id.rcv_all_category_recipe);
			put(0, R.id.rcv_low_fodmap);
			put(3, R.id.rcv_breakfast);
			put(2, R.id.rcv_lunch);
			put(1, R.id.rcv_dinner);
			put(4, R.id.rcv_snacks);
			put(6, R.id.rcv_dessert);
			put(5, R.id.rcv_sides);
			put(7, R.id.rcv_quick_and_easy);
			put(8, R.id.rcv_high_fibre);
			put(9, R.id.rcv_alcohol);
		}
	};
	/**
	 * Component id to button view id; key 0 is the "all components" button, and the other keys are
	 * the ids RecipeFilterState reads FODMAP percentages for.
	 */
	static final Map<Integer, Integer> componentViewIds = new HashMap()
	{
		{
			put(0, R.id.rcv_all_component_recipe);
			put(1, R.id.rcv_fructose_recipe);
			put(2, R.id.rcv_lactose_recipe);
			put(3, R.id.rcv_sorbitol_recipe);
			put(4, R.id.rcv_inulin_recipe);
			put(6, R.id.rcv_mannitol_recipe);
			put(7, R.id.rcv_fos_recipe);
			put(8, R.id.rcv_gos_recipe);
		}
	};
	/**
	 * Set only by the one-argument constructor.
	 */
	private ResultCallback<RecipeBundle> applyListener;
	private FilterSelection filterState;

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public RecipeFilterFragment() {
		this(null);
	}

	public RecipeFilterFragment(final ResultCallback<RecipeBundle> applyListener) {
		this.applyListener = applyListener;
		this.minValue = 0;
		this.maxValue = 10;
	}

	public interface FilterSelection {
		boolean hasCategory(int categoryId);
		void removeComponent(FilterComponent comp);
		void removeCategory(int categoryId);
		void clearComponents();
		boolean hasComponent(FilterComponent comp);
		void setRange(float minValue, float maxValue);
		boolean hasComponents();
		boolean hasCategories();
		void addCategory(int categoryId);
		void refresh();
		boolean hasAnyFilter();
		void addComponent(FilterComponent component);
		void clearCategories();
	}

	/**
	 * Requires the host to be an AppCompatActivity with a support action bar.
	 */
	private void dismiss() {
		requireActivity().
			getSupportFragmentManager().
			popBackStack();
		((AppCompatActivity)requireActivity()).
			getSupportActionBar().
			hide();
	}

	/**
	 * Unchecks every category button without touching the filter state.
	 */
	private void resetCategoryButtons(final View root) {
		if(root != null)
		for(Map.Entry<Integer, Integer> entry : categoryViewIds.entrySet()) {
			final RoundCheckView view = root.findViewById(entry.getValue());
			view.setChecked(false);
		}
	}

	private void resetComponentButtons(final View root) {
		if(root != null)
		for(Map.Entry<Integer, Integer> entry : componentViewIds.entrySet()) {
			final RoundCheckView view = root.findViewById(entry.getValue());
			view.setChecked(false);
		}
	}

	/**
	 * Bounds arrive as Number from the seek bar and are pushed into all currently selected
	 * components through setRange.
	 */
	private void onRangeChanged(final Number minVal, final Number maxVal) {
		this.minValue = minVal.floatValue();
		this.maxValue = maxVal.floatValue();
		this.filterState.setRange(this.minValue, this.maxValue);
	}

	private void onCloseClicked(final View elem) {
		dismiss();
	}

	private void onApplyClicked(final View elem) {
		this.applyListener.onSuccess();
		dismiss();
	}

	/**
	 * Example: state {-2}, tap Lunch (2): -2 and its button are cleared, 2 is absent so it is
	 * added and checked, giving {2}. Tap Lunch again: 2 is removed, the list is empty, so -2 is
	 * re-added and All checked. Tapping All clears everything, then adds -2 back, so All always
	 * ends checked.
	 */
	private void onCategoryClicked(final View root, final View elem) {
		for(Map.Entry<Integer, Integer> entry : categoryViewIds.entrySet()) {
			if(elem.getId() != entry.getValue())
				continue;

			final int categoryCk = entry.getKey();

			if(categoryCk == -2) {
				this.filterState.clearCategories();
				resetCategoryButtons(root);
			} else {
				this.filterState.removeCategory(-2);
				RoundCheckView btn = root.findViewById(categoryViewIds.get(-2));
				btn.setChecked(false);
			}

			if(this.filterState.hasCategory(categoryCk)) {
				this.filterState.removeCategory(categoryCk);
				// elem is the tapped button, and findViewById returns the view itself when its own
				// id matches.
				RoundCheckView btn = elem.findViewById(entry.getValue());
				btn.setChecked(false);
				if(!this.filterState.hasCategories()) {
					this.filterState.addCategory(-2);
					RoundCheckView allBtn = root.findViewById(categoryViewIds.get(-2));
					allBtn.setChecked(true);
				}
			} else {
				this.filterState.addCategory(categoryCk);
				RoundCheckView btn = elem.findViewById(entry.getValue());
				btn.setChecked(true);
			}

			// Each button id appears in the map only once, so the search stops at the first match.
			return;
		}
	}

	/**
	 * Same toggle rules as categories, with 0 as "all"; the component objects carry the current
	 * range, so lookups match what was added under the same bounds.
	 */
	private void onComponentClicked(final View root, final View elem) {
		for(Map.Entry<Integer, Integer> entry : componentViewIds.entrySet()) {
			if(elem.getId() != entry.getValue())
				continue;

			final int componentId = entry.getKey();

			if(componentId == 0) {
				this.filterState.clearComponents();
				resetComponentButtons(root);
			} else {
				final FilterComponent allComponent =
					new FilterComponent(0, this.minValue, this.maxValue);
				this.filterState.removeComponent(allComponent);
				RoundCheckView btn = root.findViewById(componentViewIds.get(0));
				btn.setChecked(false);
			}

			final FilterComponent compo = new FilterComponent(componentId, this.minValue,
				this.maxValue);

			if(this.filterState.hasComponent(compo)) {

				this.filterState.removeComponent(compo);

				RoundCheckView btn = elem.findViewById(entry.getValue());
				btn.setChecked(false);

				if(this.filterState.hasComponents() == false) {
					final FilterComponent allComponent = new FilterComponent(0, this.minValue, this.maxValue);
					this.filterState.addComponent(allComponent);
					RoundCheckView allBtn = root.findViewById(componentViewIds.get(0));
					allBtn.setChecked(true);
				}
			} else {
				this.filterState.addComponent(compo);
				RoundCheckView btn = elem.findViewById(entry.getValue());
				btn.setChecked(true);
			}
			return;
		}
	}

	/**
	 * After clearing state and bounds and resetting the seek bar to 0–10, restoreState sees no
	 * filter and the full range, so it re-selects both "all" entries. refresh then notifies the
	 * state's listener.
	 */
	private void onResetClicked(final View root, final CrystalRangeSeekbar seekbar, final View elem) {
		resetFilters();
		resetComponentButtons(root);
		resetCategoryButtons(root);
		seekbar.setMinStartValue(0).setMaxStartValue(10).apply();
		restoreState(root);
		this.filterState.refresh();
	}

	private void restoreState(View root) {
		final CrystalRangeSeekbar seekbar = root.findViewById(R.id.fodmap_range_bar_recipe);
		// Default branch only when nothing is selected and the seek bar spans the full 0–10 range.
		if (this.filterState.hasAnyFilter() == false && seekbar.getSelectedMinValue().floatValue() == 0 &&
				seekbar.getSelectedMaxValue().floatValue() == 10) {
			this.minValue = 0;
			this.maxValue = 10;
			seekbar.setMinStartValue(this.minValue).setMaxStartValue(this.maxValue).apply();
			this.filterState.addComponent(new FilterComponent(0, this.minValue, this.maxValue));
			RoundCheckView btn = root.findViewById(componentViewIds.get(0));
			btn.setChecked(true);
			this.filterState.addCategory(-2);
			RoundCheckView catBtn = root.findViewById(categoryViewIds.get(-2));
			catBtn.setChecked(true);
		} else {
			// Checks the buttons whose id is in the state; component lookups use this fragment's
			// current bounds.
			for(Map.Entry<Integer, Integer> entry : componentViewIds.entrySet()) {
				FilterComponent comp = new FilterComponent(entry.getKey(), this.minValue, this.maxValue);
				if(this.filterState.hasComponent(comp)) {
					RoundCheckView btn = root.findViewById(entry.getValue());
					btn.setChecked(true);
				}
			}
			for(Map.Entry<Integer, Integer> entry : categoryViewIds.entrySet()) {
				if(this.filterState.hasCategory(entry.getKey())){
					RoundCheckView btn = root.findViewById(entry.getValue());
					btn.setChecked(true);
				}
			}
			seekbar.setMinStartValue(this.minValue).setMaxStartValue(this.maxValue).apply();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {

			// Rebuilt after a rotation or process death, it has no filter state: close, as the close button does.
			if (this.filterState == null) {
				dismiss();
				return null;
			}
			final View root = inflater.inflate(R.layout.fragment_recipe_filter, container, false);
			final DragDismissLayout dragLayout = root.findViewById(R.id.drag_outer_layout_recipe);
			dragLayout.setExceptionChild(R.id.filter_scroll_view_recipe);
			dragLayout.setDragListener(new DragDismissLayout.DragListener() {
				@Override
				public void onDragPositionChanged(int position, int range) {
					// The background fades as the panel is dragged: with range 1000, position 0
					// gives alpha 255 and position 1000 gives (1000 − 750) × 255 / 1000 = 63.
					dragLayout.getBackground().setAlpha((int)((range - position * 0.75) * 255. / range));
				}

				@Override
				public void onDismiss() {
					dismiss();
				}

				@Override
				public boolean canDrag() {
					// Dragging is allowed only while the filter list is scrolled to the top, so
					// scrolling the list back up is not taken as a dismiss drag.
					return root.findViewById(R.id.filter_scroll_view_recipe).getScrollY() == 0;
				}
			});
			final CrystalRangeSeekbar seekbar = root.findViewById(R.id.fodmap_range_bar_recipe);
			seekbar.setOnRangeSeekbarFinalValueListener((minVal, maxVal) -> {
				onRangeChanged(minVal, maxVal);
			});
			root.findViewById(R.id.btn_close_filter_recipe).setOnClickListener((view) -> {
				onCloseClicked(view);
			});
			root.findViewById(R.id.btn_apply_filter_recipe).setOnClickListener((view) -> {
				onApplyClicked(view);
			});

			final View.OnClickListener categoryClick = new View.OnClickListener() {
				public void onClick(final View elem) {
					onCategoryClicked(root, elem);
				}
			};
			final View.OnClickListener componentClick = new View.OnClickListener() {
				public void onClick(final View elem) {
					onComponentClicked(root, elem);
				}
			};

			// One listener serves each group of buttons; the handler works out which button was
			// tapped from its view id.
			for(Integer id : categoryViewIds.values()) {
				root.findViewById(id).setOnClickListener(categoryClick);
			}

			for(Integer id : componentViewIds.values()) {
				root.findViewById(id).setOnClickListener(componentClick);
			}

			root.findViewById(R.id.text_reset_filter_recipe).setOnClickListener(
				(elem) -> {
					onResetClicked(root, seekbar, elem);
				});

			// setFilterState is called before the view is created; a rebuilt panel without it closed above.
			restoreState(root);
			return root;
	}

	/**
	 * Clears only the state and bounds; buttons and seek bar are left for the caller, as
	 * onResetClicked does. Needs filterState to be set.
	 */
	public void resetFilters() {
		this.filterState.clearCategories();
		this.filterState.clearComponents();
		this.minValue = 0;
		this.maxValue = 10;
	}

	public void setFilterState(final FilterSelection state) {
		// The reference is stored as given, so selections made in this panel change the caller's
		// object directly.
		this.filterState = state;
	}

}
