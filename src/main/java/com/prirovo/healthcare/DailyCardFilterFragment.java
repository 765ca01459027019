/*
 * Edits a working copy of the activity's daily card filter through round-check toggles, range
 * seekbars, checkboxes and text fields, and hands it back to the activity only when the user
 * applies it. onCreate copies activity.cardFilter, creating a default one if none exists.
 * onCreateView wires the toggles, syncs toggles and containers with refreshFilterViews, and fills
 * every section and attaches field listeners with bindListeners. Only after that does it set
 * filterReady, so later callbacks write into the copy. Apply stores the copy on the activity, logs
 * which sub-filters are active and returns to home. Close and drag-dismiss return to home without
 * storing it.
 */
package com.prirovo.healthcare;

import app.chart.AnalyticsLogger;
import app.chart.IntercomClient;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.prirovo.healthcare.DataTypes.DailyCardFilter;
import app.dialogs.DateRangePickerDialog;
import app.ui2.HomeFragment;

import app.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DailyCardFilterFragment extends Fragment {

    /**
     * Maps each round-check toggle id to the container it reveals. Its key set drives toggle click
     * binding in onCreateView and the restore loop in bindListeners. clearFilter,
     * refreshFilterViews and restoreFilterViews list the same six ids by hand, so a new toggle
     * must be added in all of those places.
     */
    static final Map<Integer, Integer> filterContainerByRcv = new HashMap<Integer, Integer>() {{
        put(R.id.rcv_date, R.id.date_filter_container);
        put(R.id.rcv_breath, R.id.breath_score_filter_container);
        put(R.id.rcv_meals, R.id.meal_filter_container);
        put(R.id.rcv_symptoms, R.id.symptom_filter_container);
        put(R.id.rcv_sleep, R.id.sleep_score_filter_container);
        put(R.id.rcv_stress, R.id.stress_score_filter_container);
    }};

    /**
     * Set in onCreate; owns the shared cardFilter and performs fragment navigation.
     */
    private MainActivity activity;
    /**
     * Working copy that every edit writes into; the activity's own filter stays untouched until
     * onApplyFilter assigns this object to it.
     */
    private DailyCardFilter filter;
    /**
     * False while onCreateView builds and restores the views, so callbacks fired during that setup
     * only update labels and do not write into the filter. Set to true at the end of onCreateView
     * and never reset.
     */
    private boolean filterReady = false;

    /**
     * Breath values are stored as ints scaled by ten (seekbar 2.5 becomes 25, truncated), and
     * restoreFilterViews divides by ten to put them back on the bar. Labels show the unscaled
     * value to one decimal.
     */
    private void updateBreathRange(View rootView, Number minValue, Number maxValue) {
        if(filterReady) this.filter.setBreathFilter((int) (minValue.floatValue()*10), (int) (maxValue.floatValue()*10));

        TextView tvMin = rootView.findViewById(R.id.tv_breath_range_min);
        TextView tvMax = rootView.findViewById(R.id.tv_breath_range_max);

        tvMin.setText(String.format("%.1f", minValue.floatValue()));
        tvMax.setText(String.format("%.1f", maxValue.floatValue()));

        positionRangeLabels(tvMin, tvMax, minValue.floatValue(), maxValue.floatValue());
    }

    /**
     * FODMAP bounds are stored unscaled as floats, and this range has no labels to update.
     */
    private void updateFodmapRange(Number minValue, Number maxValue) {
        if(filterReady) this.filter.setMealFodmapFilter(minValue.floatValue(), maxValue.floatValue());
    }

    /**
     * Reads all four checkboxes on every click, so the stored symptom set always matches the whole
     * group rather than just the clicked box. The custom text field is shown only while the custom
     * flag is set.
     */
    private void onSymptomCheckChanged(View rootView, View clickedView) {
        if(filterReady) {
            this.filter.setSymptomFilter(
                    ((CheckBox) rootView.findViewById(R.id.cb_filter_symptom_bloated)).isChecked(),
                    ((CheckBox) rootView.findViewById(R.id.cb_filter_symptom_flatulence)).isChecked(),
                    ((CheckBox) rootView.findViewById(R.id.cb_filter_symptom_abdominal_pain)).isChecked(),
                    ((CheckBox) rootView.findViewById(R.id.cb_filter_symptom_custom)).isChecked()
            );

            rootView.findViewById(R.id.et_custom_symptom_filter).setVisibility(filter.custom_symptom ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same pattern as the breath range but stored unscaled; labels follow the thumbs via
     * positionRangeLabels.
     */
    private void updateSymptomRange(View rootView, Number minValue, Number maxValue) {
        if(filterReady) this.filter.setSymptomFilterConstraint(minValue.floatValue(), maxValue.floatValue());

        TextView tvMin = rootView.findViewById(R.id.tv_symptom_range_min);
        TextView tvMax = rootView.findViewById(R.id.tv_symptom_range_max);

        tvMin.setText(String.format("%.1f", minValue.floatValue()));
        tvMax.setText(String.format("%.1f", maxValue.floatValue()));

        positionRangeLabels(tvMin, tvMax, minValue.floatValue(), maxValue.floatValue());
    }

    /**
     * Sleep range: stored unscaled, with labels moved to track the thumbs.
     */
    private void updateSleepRange(View rootView, Number minValue, Number maxValue) {
        if(filterReady) this.filter.setSleepFilter(minValue.floatValue(), maxValue.floatValue());

        TextView tvMin = rootView.findViewById(R.id.tv_sleep_range_min);
        TextView tvMax = rootView.findViewById(R.id.tv_sleep_range_max);

        tvMin.setText(String.format("%.1f", minValue.floatValue()));
        tvMax.setText(String.format("%.1f", maxValue.floatValue()));

        positionRangeLabels(tvMin, tvMax, minValue.floatValue(), maxValue.floatValue());
    }

    /**
     * Checking a toggle seeds defaults only for symptoms (all four selected) and date (from the
     * stored user creation time to now). The other sections keep whatever values the filter
     * already holds. restoreFilterViews then loads that section's widgets from the filter.
     * Unchecking clears the sub-filter instead.
     */
    private void onRoundCheckClicked(View rootView, View clickedView) {
        RoundCheckView rcv = ((RoundCheckView)clickedView);
        int rcvId = rcv.getId();

        if(rcv.isChecked()) {
            switch (rcvId) {
                case R.id.rcv_symptoms:
                    this.filter.setSymptomFilter(true, true, true, true);
                    break;
                case R.id.rcv_date:
                    this.filter.setDateFilter(getUserCreatedOn(), System.currentTimeMillis());
                    break;
            }

            restoreFilterViews(rcvId, rootView);
        } else {
            clearFilter(rcvId, rootView);
        }

        // Resyncs every toggle from the filter, so the toggle's final checked state reflects what
        // the filter reports as active, not merely the click.
        refreshFilterViews(rootView);
    }

    /**
     * Hides the keyboard for both text fields before leaving, since either may hold focus.
     */
    private void onApplyFilter(View rootView, View clickedView) {
        KeyboardUtils.hideKeyboard(activity, ((EditText) rootView.findViewById(R.id.et_meal_filter)));
        KeyboardUtils.hideKeyboard(activity, ((EditText) rootView.findViewById(R.id.et_custom_symptom_filter)));

        // Hands over the working copy by reference; nothing is copied here.
        this.activity.cardFilter = this.filter;
        if(this.activity.cardFilter.isActive()) logAppliedFilters();

        showHomeFragment();
    }

    /**
     * Leaves without touching activity.cardFilter, so edits made on this screen are dropped.
     */
    private void onCloseFilter(View rootView) {
        showHomeFragment();
    }

    // Moves the min/max labels along with the seekbar thumbs (values range from 0 to 10)
    private void positionRangeLabels(TextView tvMin, TextView tvMax, float minValue, float maxValue) {
        // Usable width is 93% of the parent's width. For example, a parent of 1000 px gives 930. A
        // min of 2.5 then gives left padding 930*0.25 = 232, and a max of 8 gives right padding
        // 930*0.2 = 186. Before layout the parent width is 0, so both paddings are 0.
        int width = (int) (((View) tvMin.getParent()).getWidth()*0.93);
        tvMin.setPadding((int)(width*(minValue/10)), 0, 0, 0);
        tvMax.setPadding(0, 0, (int)(width*((10-maxValue)/10)), 0);
    }

    /**
     * For each of the six sub-filters, the toggle is checked and its container is visible exactly
     * when the filter reports that sub-filter active. The "inactive" hint shows only when the
     * filter as a whole is inactive. It runs at view creation and after every toggle change.
     */
    private void refreshFilterViews(View rootView) {
        if(this.filter.isDateFilterActive()) {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_date)).setChecked(true);
            rootView.findViewById(R.id.date_filter_container).setVisibility(View.VISIBLE);
        } else {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_date)).setChecked(false);
            rootView.findViewById(R.id.date_filter_container).setVisibility(View.GONE);
        }

        if(this.filter.isBreathFilterActive()) {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_breath)).setChecked(true);
            rootView.findViewById(R.id.breath_score_filter_container).setVisibility(View.VISIBLE);
        } else {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_breath)).setChecked(false);
            rootView.findViewById(R.id.breath_score_filter_container).setVisibility(View.GONE);
        }

        if(this.filter.isMealFilterActive()) {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_meals)).setChecked(true);
            rootView.findViewById(R.id.meal_filter_container).setVisibility(View.VISIBLE);
        } else {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_meals)).setChecked(false);
            rootView.findViewById(R.id.meal_filter_container).setVisibility(View.GONE);
        }

        if(this.filter.isSymptomFilterActive()) {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_symptoms)).setChecked(true);
            rootView.findViewById(R.id.symptom_filter_container).setVisibility(View.VISIBLE);
        } else {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_symptoms)).setChecked(false);
            rootView.findViewById(R.id.symptom_filter_container).setVisibility(View.GONE);
        }

        if(this.filter.isSleepFilterActive()) {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_sleep)).setChecked(true);
            rootView.findViewById(R.id.sleep_score_filter_container).setVisibility(View.VISIBLE);
        } else {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_sleep)).setChecked(false);
            rootView.findViewById(R.id.sleep_score_filter_container).setVisibility(View.GONE);
        }

        if(this.filter.isStressFilterActive()) {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_stress)).setChecked(true);
            rootView.findViewById(R.id.stress_score_filter_container).setVisibility(View.VISIBLE);
        } else {
            ((RoundCheckView) rootView.findViewById(R.id.rcv_stress)).setChecked(false);
            rootView.findViewById(R.id.stress_score_filter_container).setVisibility(View.GONE);
        }

        if(this.filter.isActive()) {
            rootView.findViewById(R.id.tv_filter_inactive).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.tv_filter_inactive).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a fresh HomeFragment each time and records it on the activity before displaying it
     * under the "HomeFragment" tag.
     */
    private void showHomeFragment() {
        this.activity.homeFragment = new HomeFragment();
        this.activity.displayFragment(this.activity.homeFragment, "HomeFragment", true);
    }

    /**
     * Returns -1 when the creation time preference was never stored; that value then becomes the
     * date filter's start.
     */
    private long getUserCreatedOn() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getLong("user created on", -1);
    }

    /**
     * Stress range: stored unscaled, with labels positioned like the other ranges.
     */
    private void updateStressRange(View rootView, Number minValue, Number maxValue) {
        if(this.filterReady) this.filter.setStressFilter(minValue.floatValue(), maxValue.floatValue());

        TextView tvMin = rootView.findViewById(R.id.tv_stress_range_min);
        TextView tvMax = rootView.findViewById(R.id.tv_stress_range_max);

        tvMin.setText(String.format("%.1f", minValue.floatValue()));
        tvMax.setText(String.format("%.1f", maxValue.floatValue()));

        positionRangeLabels(tvMin, tvMax, minValue.floatValue(), maxValue.floatValue());
    }

    /**
     * The text is built from the dates the filter stored, not the raw arguments, so the field
     * shows whatever setDateFilter kept.
     */
    private void onDateRangeSelected(View rootView, long startL, long endL) {
        this.filter.setDateFilter(startL, endL);

        String dateFilter = AppUtils.formatDate(this.filter.date_constraint_start) + " to " + AppUtils.formatDate(this.filter.date_constraint_end);
        ((EditText) rootView.findViewById(R.id.et_date_filter)).setText(dateFilter);
    }

    /**
     * A new dialog is created on each tap, with the listener that writes the chosen range back
     * through onDateRangeSelected.
     */
    private void showDatePicker(DateRangePickerDialog.OnRangeSelectedListener listener, View clickedView) {
        DateRangePickerDialog rangePickerDialog = new DateRangePickerDialog();
        rangePickerDialog.setListener(listener);
        AppUtils.showDialog(activity, rangePickerDialog);
    }

    /**
     * Sends Intercom a list of active sub-filter names with the filter's summary string appended
     * last. For example, with date and sleep active it sends ["Date", "Sleep", summary]. The
     * analytics event carries only the summary string.
     */
    public void logAppliedFilters() {
        ArrayList<String> subFilters = new ArrayList<>();
        if(this.filter.isDateFilterActive()) subFilters.add("Date");
        if(this.filter.isBreathFilterActive()) subFilters.add("Breath");
        if(this.filter.isMealFilterActive()) subFilters.add("Meal");
        if(this.filter.isSymptomFilterActive()) subFilters.add("Symptoms");
        if(this.filter.isSleepFilterActive()) subFilters.add("Sleep");
        if(this.filter.isStressFilterActive()) subFilters.add("Stress");

        subFilters.add(this.filter.getActiveFilterString());

        HashMap<String, Object> filterParams = new HashMap<>();
        filterParams.put("SubFilters", subFilters);

        Bundle bundle = new Bundle();
        bundle.putString("daily_card_filter_type", this.filter.getActiveFilterString());

        IntercomClient.getInstance(activity.getApplication()).logEventWithData("Applied Daily Card Filter", filterParams);
        AnalyticsLogger.logEventWithParams("applied_daily_card_filter", bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logs the screen view under two event names, one per naming style used by the logger.
        super.onCreate(savedInstanceState);
        AnalyticsLogger.logEvent("Viewed Daily Card Filter");
        AnalyticsLogger.logEvent("viewed_daily_card_filter");

        this.activity = (MainActivity) getActivity();
        // Ensures the activity always holds a filter, so apply and the copy below have a source.
        if(this.activity.cardFilter == null) this.activity.cardFilter = new DailyCardFilter();
        // Copy-constructs so edits on this screen do not reach the activity's filter until apply.
        this.filter = new DailyCardFilter(this.activity.cardFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_daily_card_filter, container, false);

        DragDismissLayout dragLayout = rootView.findViewById(R.id.drag_outer_layout);
        // Drag gestures on the scroll view are handled specially, and canDrag below allows
        // dismissing only when the list is scrolled to the top, so scrolling up is not mistaken
        // for a dismiss.
        dragLayout.setExceptionChild(R.id.filter_scroll_view);
        dragLayout.setDragListener(new DragDismissLayout.DragListener() {
            // Alpha falls linearly with the drag offset but never reaches zero within the range.
            // For example, with a range of 1000, an offset of 0 gives 255 and an offset of 1000
            // gives 255*0.25 = 63.
            @Override
            public void onDragPositionChanged(int verticalDragOffset, int verticalDragRange) {
                // Fade the background out as the layout is dragged away
                dragLayout.getBackground().setAlpha((int)(255 * (verticalDragRange * 1d - 0.75 * verticalDragOffset) / verticalDragRange));
            }

            @Override
            public void onDismiss() {
                // A drag-dismiss behaves like close: the working copy is not stored.
                showHomeFragment();
            }

            @Override
            public boolean canDrag() {
                return rootView.findViewById(R.id.filter_scroll_view).getScrollY() == 0;
            }
        });

        // Gives the lambdas below an explicit handle to this fragment.
        final DailyCardFilterFragment thatInstance = this;

        // One listener serves all six toggles; onRoundCheckClicked tells them apart by view id.
        View.OnClickListener rcvListener = clickedView -> thatInstance.onRoundCheckClicked(rootView, clickedView);
        for(Integer rcvId: filterContainerByRcv.keySet()) {
            rootView.findViewById(rcvId).setOnClickListener(rcvListener);
        }

        rootView.findViewById(R.id.btn_apply_filter).setOnClickListener(clickedView -> thatInstance.onApplyFilter(rootView, clickedView));
        rootView.findViewById(R.id.btn_close_filter).setOnClickListener(view -> thatInstance.onCloseFilter(view));

        // Order matters: toggles and containers are synced first, then every section is filled and
        // its listeners attached. Only then is filterReady enabled, so the restoring itself does
        // not write back into the filter.
        refreshFilterViews(rootView);
        bindListeners(rootView);

        this.filterReady = true;

        return rootView;
    }

    /**
     * Resets the single sub-filter behind the given toggle id, then resyncs all toggles and
     * containers. Unknown ids clear nothing but still refresh.
     */
    public void clearFilter(int rcvId, View rootView) {
        switch (rcvId) {
            case R.id.rcv_date: this.filter.clearDateFilter(); break;
            case R.id.rcv_breath: this.filter.clearBreathFilter(); break;
            case R.id.rcv_meals: this.filter.clearMealFilter(); break;
            case R.id.rcv_symptoms: this.filter.clearSymptomFilter(); break;
            case R.id.rcv_sleep: this.filter.clearSleepFilter(); break;
            case R.id.rcv_stress: this.filter.clearStressFilter(); break;
        }

        refreshFilterViews(rootView);
    }

    /**
     * Fills all six sections from the filter before any field listener is attached, then wires the
     * date picker, seekbars, radio group, text watchers and checkboxes.
     */
    public void bindListeners(View rootView) {
        for(Integer rcvId: filterContainerByRcv.keySet()) {
            restoreFilterViews(rcvId, rootView);
        }

        final DailyCardFilterFragment thatInstance = this;

        DateRangePickerDialog.OnRangeSelectedListener dateRangeListener = (startL, endL) ->  {
            thatInstance.onDateRangeSelected(rootView, startL, endL);
        };

        // Tapping the date field opens the range picker instead of editing text.
        rootView.findViewById(R.id.et_date_filter).setOnClickListener(clickedView -> thatInstance.showDatePicker(dateRangeListener, clickedView));

        // Breath Filter
        ((CrystalRangeSeekbar) rootView.findViewById(R.id.breath_range_bar)).setOnRangeSeekbarChangeListener((minValue, maxValue) -> thatInstance.updateBreathRange(rootView, minValue, maxValue));
        ((RadioGroup) rootView.findViewById(R.id.rbg_filter_breath)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // 0 = average, 1 = minimum, 2 = maximum
                switch (i) {
                    // Radio ids map to the stored breath mode; restoreFilterViews applies the
                    // reverse mapping.
                    case R.id.rb_filter_breath_avg: filter.setBreathFilterBy(0); break;
                    case R.id.rb_filter_breath_max: filter.setBreathFilterBy(2); break;
                    case R.id.rb_filter_breath_min: filter.setBreathFilterBy(1); break;
                }
            }
        });

        // Meal Filter
        ((EditText) rootView.findViewById(R.id.et_meal_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Guarded so that setText during restore, before filterReady, does not overwrite
                // the stored term.
                if(filterReady) filter.setMealSearchTerm(editable.toString());
            }
        });
        ((CrystalRangeSeekbar) rootView.findViewById(R.id.fodmap_range_bar)).setOnRangeSeekbarChangeListener((minValue, maxValue) -> thatInstance.updateFodmapRange(minValue, maxValue));

        // Symptom Filter
        View.OnClickListener symptomCheckListener = clickedView -> thatInstance.onSymptomCheckChanged(rootView, clickedView);
        // All four symptom boxes share one listener, which re-reads the whole group.
        rootView.findViewById(R.id.cb_filter_symptom_abdominal_pain).setOnClickListener(symptomCheckListener);
        rootView.findViewById(R.id.cb_filter_symptom_flatulence).setOnClickListener(symptomCheckListener);
        rootView.findViewById(R.id.cb_filter_symptom_bloated).setOnClickListener(symptomCheckListener);
        rootView.findViewById(R.id.cb_filter_symptom_custom).setOnClickListener(symptomCheckListener);

        ((EditText) rootView.findViewById(R.id.et_custom_symptom_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) { if(filterReady) filter.setSymptomSearchTerm(editable.toString()); }
        });
        ((CrystalRangeSeekbar) rootView.findViewById(R.id.symptom_range_bar)).setOnRangeSeekbarChangeListener((minValue, maxValue) -> thatInstance.updateSymptomRange(rootView, minValue, maxValue));

        // Sleep Filter
        ((CrystalRangeSeekbar) rootView.findViewById(R.id.sleep_range_bar)).setOnRangeSeekbarChangeListener((minValue, maxValue) -> thatInstance.updateSleepRange(rootView, minValue, maxValue));

        // Stress Filter
        ((CrystalRangeSeekbar) rootView.findViewById(R.id.stress_range_bar)).setOnRangeSeekbarChangeListener((minValue, maxValue) -> thatInstance.updateStressRange(rootView, minValue, maxValue));
    }

    /**
     * Pushes the filter's stored values for one section into its widgets without touching the
     * toggles. Negative stored minimums are shown as 0 on the bars.
     */
    public void restoreFilterViews(int rcvId, View rootView) {
        switch (rcvId) {
            case R.id.rcv_date:
                // Uses the stored start and end, which onRoundCheckClicked sets beforehand when
                // the date toggle is checked.
                String dateFilter = AppUtils.formatDate(this.filter.date_constraint_start) + " to " + AppUtils.formatDate(this.filter.date_constraint_end);
                ((EditText) rootView.findViewById(R.id.et_date_filter)).setText(dateFilter);
                break;
            // Breath bounds are divided by ten to undo the scaling in updateBreathRange; for
            // example, a stored max of 45 shows as 4.5.
            case R.id.rcv_breath:
                ((CrystalRangeSeekbar) rootView.findViewById(R.id.breath_range_bar))
                        .setMinStartValue((float)Math.max(this.filter.breath_constraint_min/10d, 0f))
                        .setMaxStartValue((float)(this.filter.breath_constraint_max/10d))
                        .apply();

                // Average is the fallback whenever the stored mode is neither 1 nor 2.
                int radioId = R.id.rb_filter_breath_avg;
                if(filter.breath_filter_by == 1) radioId = R.id.rb_filter_breath_min;
                else if(this.filter.breath_filter_by == 2) radioId = R.id.rb_filter_breath_max;
                ((RadioGroup) rootView.findViewById(R.id.rbg_filter_breath)).check(radioId);
                break;
            // Meal section: restores the search text and the unscaled FODMAP bounds.
            case R.id.rcv_meals:
                ((EditText) rootView.findViewById(R.id.et_meal_filter)).setText(this.filter.meal_search_term);
                ((CrystalRangeSeekbar) rootView.findViewById(R.id.fodmap_range_bar))
                        .setMinStartValue(Math.max(this.filter.fodmap_constraint_min, 0f))
                        .setMaxStartValue(this.filter.fodmap_constraint_max)
                        .apply();
                break;
            // Symptom section: restores the four boxes, the custom term and its visibility, and
            // the severity bounds.
            case R.id.rcv_symptoms:
                ((CheckBox) rootView.findViewById(R.id.cb_filter_symptom_bloated)).setChecked(this.filter.bloating);
                ((CheckBox) rootView.findViewById(R.id.cb_filter_symptom_flatulence)).setChecked(this.filter.flatulence);
                ((CheckBox) rootView.findViewById(R.id.cb_filter_symptom_abdominal_pain)).setChecked(this.filter.abdominal_pain);
                ((CheckBox) rootView.findViewById(R.id.cb_filter_symptom_custom)).setChecked(this.filter.custom_symptom);

                rootView.findViewById(R.id.et_custom_symptom_filter).setVisibility(this.filter.custom_symptom ? View.VISIBLE : View.GONE);
                ((EditText) rootView.findViewById(R.id.et_custom_symptom_filter)).setText(this.filter.symptom_search_term);
                ((CrystalRangeSeekbar) rootView.findViewById(R.id.symptom_range_bar))
                        .setMinStartValue(Math.max(this.filter.symptom_constraint_min, 0f))
                        .setMaxStartValue(this.filter.symptom_constraint_max)
                        .apply();
                break;
            // Restores the sleep bounds from the filter.
            case R.id.rcv_sleep:
                ((CrystalRangeSeekbar) rootView.findViewById(R.id.sleep_range_bar))
                        .setMinStartValue(Math.max(this.filter.sleep_constraint_min, 0f))
                        .setMaxStartValue(this.filter.sleep_constrant_max)
                        .apply();
                break;
            // Restores the stress bounds from the filter.
            case R.id.rcv_stress:
                ((CrystalRangeSeekbar) rootView.findViewById(R.id.stress_range_bar))
                        .setMinStartValue(Math.max(this.filter.stress_constraint_min, 0f))
                        .setMaxStartValue(this.filter.stress_constraint_max)
                        .apply();
                break;
        }
    }
}
