/*
 * Filter screen opened from the back stack. It lets the user pick one food group, one FODMAP
 * component, a range, and whether responses are personalised. Clicks are mapped back to a group or
 * component id through two static maps, and the same maps decide which round check is ticked.
 * Apply passes the selection to the FilterListener, logs analytics for non-default choices and
 * pops the fragment; close, drag-to-dismiss and apply all end in dismiss. When the stored "User
 * progress" is 11, a three-step walkthrough overlay runs; its current step is kept in shared
 * preferences and advanced by range changes and food group clicks.
 */
package com.prirovo.healthcare;

import app.chart.AnalyticsLogger;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.prirovo.healthcare.DataTypes.FilterComponent;
import com.google.android.material.switchmaterial.SwitchMaterial;


import java.util.HashMap;
import java.util.Map;

public class FoodFilterFragment extends Fragment {

    // maps each view's id with the corresponding food group id
    static final Map<Integer, Integer> foodGroupViewIds = new HashMap<Integer, Integer>() {{
        // Key -2 is the "all" entry and matches the default foodGroupFilter. onCreateView attaches
        // the click listener to every value, and clicks are resolved by scanning the values.
        put(-2, R.id.rcv_all_category);
        put(6, R.id.rcv_fruit);
        put(4, R.id.rcv_veg);
        put(1, R.id.rcv_grains);
        put(2, R.id.rcv_dairy);
        put(7, R.id.rcv_nuts_seeds);
        put(16, R.id.rcv_beverages);
        put(19, R.id.rcv_snacks);
        put(13, R.id.rcv_meat_fish_eggs);
    }};
    // maps each view's id with the corresponding fodmap id
    static final Map<Integer, Integer> componentViewIds = new HashMap<Integer, Integer>() {{
        // Key 0 is the "all" entry and matches the default fodmapFilter.
        put(0, R.id.rcv_all_component);
        put(1, R.id.rcv_fructose);
        put(2, R.id.rcv_lactose);
        put(3, R.id.rcv_sorbitol);
        put(4, R.id.rcv_inulin);
        put(6, R.id.rcv_mannitol);
        put(7, R.id.rcv_fos);
        put(8, R.id.rcv_gos);
    }};
    /**
     * -2 and 0 mean no food group filter and no component filter. onApplyClick logs analytics only
     * when the choice differs from these.
     */
    int foodGroupFilter = -2;
    int fodmapFilter = 0;
    /**
     * Stay at 0 and 10 until the seekbar reports a change.
     */
    float rangeMin = 0, rangeMax = 10;
    /**
     * Captured in onCreate and used by dismiss and onStop.
     */
    private FragmentActivity activity;
    public FoodFilterFragment.FilterListener filterListener;
    private SwitchMaterial personaliseSwitch;
    public LinearLayout resetScreen;
    /**
     * Bound to the main looper so delayed walkthrough steps run on the UI thread. Its callbacks
     * are dropped in onDestroyView.
     */
    private final Handler walkthroughHandler = new Handler(Looper.getMainLooper());

    /**
     * Popping the back stack removes this fragment, and the action bar is hidden along with it.
     */
    private void dismiss() {

        activity.getSupportFragmentManager().popBackStack();
        ((AppCompatActivity) activity).getSupportActionBar().hide();
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel for positive values. Example: 70 dp
     * at density 2.0 is 140 + 0.5 = 140.5, which truncates to 140. At density 2.625 it is 183.75 +
     * 0.5 = 184.25, which gives 184.
     */
    public static int dpToPx(Context context, float dp) {
        float res = (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        return (int) res;
    }

    private boolean isPersonalResponseOn() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        return settings.getBoolean("personal response switch", false);
    }

    /**
     * view is the fragment's root, passed through so the walkthrough can find its overlay views.
     */
    private void onRangeChanged(View view, Number min, Number max) {

        rangeMin = ((Number) min).floatValue();
        rangeMax = ((Number) max).floatValue();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // While progress is 11, every range change advances the walkthrough by one step.
        if(settings.getInt("User progress", -1) == 11) {
            showWalkthroughStep(view);
        }
    }

    private void onApplyClick(View view) {

        // Without a listener nothing is reported or logged, but the screen still closes. The range
        // travels with the component id in one FilterComponent.
        if (filterListener != null) {
            FilterComponent fodmapFilter = new FilterComponent(this.fodmapFilter, rangeMin, rangeMax);
            filterListener.onFilterApplied(foodGroupFilter, fodmapFilter, personaliseSwitch.isChecked());
            if (foodGroupFilter != -2) {
                Bundle params = new Bundle();
                params.putInt("component_filter", foodGroupFilter);
                AnalyticsLogger.logEventWithParams("filtered_by_food_group", params);
            }
            if (this.fodmapFilter != 0) {
                Bundle params = new Bundle();
                params.putInt("FODMAP_filter", this.fodmapFilter);
                AnalyticsLogger.logEventWithParams("filtered_by_fodmap", params);
            }
        }
        dismiss();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * The walkthrough step runs before the selection changes. A view id that matches no entry
     * leaves foodGroupFilter unchanged, but the checks are still refreshed.
     */
    private void onFoodGroupClick(View view, View selected) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        if(settings.getInt("User progress", -1) == 11) {
            showWalkthroughStep(view);
        }

        for (Map.Entry<Integer, Integer> entry : foodGroupViewIds.entrySet()) {

            if (selected.getId() == entry.getValue()) {

                foodGroupFilter = entry.getKey();
                break;
            }
        }
        refreshFoodGroupChecks(view);
    }

    /**
     * Unlike food group clicks, component clicks do not advance the walkthrough.
     */
    private void onFodmapClick(View view, View selected) {

        for (Map.Entry<Integer, Integer> entry : componentViewIds.entrySet()) {

            if (selected.getId() == entry.getValue()) {

                fodmapFilter = entry.getKey();
                break;
            }
        }
        refreshFodmapChecks(view);
    }

    /**
     * Final walkthrough screen: the header text replaces the body text, the focus strip becomes 70
     * dp tall, and the header fills the screen height minus 170 dp. Example: on a 2000 px tall
     * display at density 3.0, 170 dp is 510 px, so the header is 1490 px.
     */
    private void showResetScreen(TextView headerText, TextView bodyText, FrameLayout promptFocus, FrameLayout promptHeader){
        headerText.setVisibility(View.VISIBLE);
        bodyText.setVisibility(View.GONE);

        SpannableStringBuilder bodyAdvanced = new SpannableStringBuilder(getResources().getString(R.string.reset_week_food_filter_txt3));
        // The span uses fixed character offsets into the string resource, so the text must be at
        // least 17 characters long or setSpan throws.
        bodyAdvanced.setSpan(new StyleSpan(Typeface.BOLD), 5,17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerText.setText(bodyAdvanced);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int pixels = metrics.heightPixels;

        int dp70;
        dp70 = dpToPx(getContext(), 70);
        promptFocus.getLayoutParams().height = dp70;

        dp70 = dpToPx(getContext(), 170);
        promptHeader.getLayoutParams().height = pixels - dp70;
    }

    /**
     * The stored step decides what is shown. Step 1 opens the overlay and stores 2. Step 2
     * rewrites and resizes it and stores 3. Step 3 schedules the final screen without changing the
     * step, so each later trigger schedules it again. Any other stored value shows nothing.
     */
    private void showWalkthroughStep(View view){

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        int step = settings.getInt("6wp walkthrough steps", -1);

        FrameLayout promptFocus = view.findViewById(R.id.prompt_focus);
        FrameLayout promptHeader = view.findViewById(R.id.prompt_header);
        TextView headerText = view.findViewById(R.id.walkthrough_text_header);
        TextView bodyText = view.findViewById(R.id.walkthrough_text);
        ImageView arrowUp = view.findViewById(R.id.arrow_up);
        ImageView next = view.findViewById(R.id.next_btn);

        switch (step) {
            case 1:
                resetScreen.setVisibility(View.VISIBLE);

                // The variable is reused: first 50 dp for the focus strip, then 100 dp for the
                // header.
                int dp50 = dpToPx(getContext(), 50);
                promptFocus.getLayoutParams().height = dp50;

                dp50 = dpToPx(getContext(), 100);
                promptHeader.getLayoutParams().height = dp50;

                headerText.setVisibility(View.GONE);
                arrowUp.setVisibility(View.VISIBLE);
                next.setVisibility(View.GONE);

                SpannableStringBuilder bodyBeginner = new SpannableStringBuilder(getResources().getString(R.string.reset_week_food_filter_txt1));
                bodyBeginner.setSpan(new StyleSpan(Typeface.BOLD), 8, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bodyText.setText(bodyBeginner);

                // apply() writes to disk in the background but updates the in-memory preferences
                // at once, so the next trigger already reads the new step.
                settings.edit().putInt("6wp walkthrough steps", 2).apply();
                break;

            case 2:

                SpannableStringBuilder bodyIntermediate = new SpannableStringBuilder(getResources().getString(R.string.reset_week_food_filter_txt2));
                bodyIntermediate.setSpan(new StyleSpan(Typeface.BOLD), 50, 53, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bodyIntermediate.setSpan(new StyleSpan(Typeface.BOLD), 59, 65, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bodyText.setText(bodyIntermediate);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int l = dpToPx(getContext(), 40);
                int t = dpToPx(getContext(), 25);
                int r = dpToPx(getContext(), 95);
                // The left, top and right margins are converted from dp, while the bottom margin
                // is 10 raw pixels. As in step 1, the span offsets above are fixed positions in
                // the resource text.
                params.setMargins(l, t, r, 10 );
                bodyText.setLayoutParams(params);
                arrowUp.setVisibility(View.GONE);

                promptFocus.getLayoutParams().height = dpToPx(getContext(), 100);

                promptHeader.getLayoutParams().height = dpToPx(getContext(), 280);

                settings.edit().putInt("6wp walkthrough steps", 3).apply();
                break;

            case 3:
                // The handler uses the main looper, so the views are touched on the UI thread 800 ms
                // later, unless the view is destroyed first.
                walkthroughHandler.postDelayed(() -> showResetScreen(headerText, bodyText, promptFocus, promptHeader), 800);
                break;
        }
    }

    /**
     * Saved on every toggle, so the next onCreateView restores the switch from the stored value.
     */
    private void setPersonalResponse(boolean personalResponseOn) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        settings.edit().putBoolean("personal response switch", personalResponseOn).apply();
    }

    /**
     * A null view falls back to the fragment's view, and the call does nothing before the view
     * exists. Only the entry whose key equals fodmapFilter is checked; if no key matches, every
     * check is cleared.
     */
    public void refreshFodmapChecks(View view) {
        if (view == null) view = getView();
        if (view == null) return;

        for (Map.Entry<Integer, Integer> entry : componentViewIds.entrySet()) {

            RoundCheckView rcv = view.findViewById(entry.getValue());
            rcv.setChecked(entry.getKey() == fodmapFilter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_food_filter, container, false);

        DragDismissLayout dragLayout = (DragDismissLayout) view.findViewById(R.id.drag_outer_layout);
        resetScreen = view.findViewById(R.id.reset_food_filter_screen);
        resetScreen.setVisibility(View.GONE);

        // how to prevent vertical drag from activating when scrolling
        dragLayout.setExceptionChild(R.id.filter_scroll_view);

        // drag to dismiss
        dragLayout.setDragListener(new DragDismissLayout.DragListener() {
            @Override
            public void onDragPositionChanged(int positionY, int bottomY) {
                // Fades the background as the sheet moves down. y falls from bottomY at position 0
                // to a quarter of bottomY at position bottomY, so alpha falls from 255 to 63.
                // Example: bottomY 1000 and position 400 give y 700 and alpha 178.
                double y = bottomY - positionY * 0.75;
                int alpha = (int) (y * 255.0 / bottomY);
                dragLayout.getBackground().setAlpha(alpha);
            }
            @Override
            public void onDismiss() {
                dismiss();
            }
            @Override
            public boolean canDrag() {
                // Dragging is allowed only while the scroll view is at its top, so scrolling back
                // up inside it does not move the sheet.
                View scrollView = view.findViewById(R.id.filter_scroll_view);
                return scrollView.getScrollY() == 0;
            }
        });

        CrystalRangeSeekbar fodmapBar = view.findViewById(R.id.fodmap_range_bar);
        // The root view is passed along so the walkthrough can find its views.
        fodmapBar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> onRangeChanged(view, minValue, maxValue));

        // dismiss on apply
        View buttonApply = view.findViewById(R.id.btn_apply_filter);
        buttonApply.setOnClickListener(btn -> onApplyClick(btn));

        // if user closes the filter without applying changes
        View buttonClose = view.findViewById(R.id.btn_close_filter);
        buttonClose.setOnClickListener(btn -> onCloseClick(btn));

        View.OnClickListener categoryListener = vw -> onFoodGroupClick(view, vw);
        View.OnClickListener componentListener = vw -> onFodmapClick(view, vw);

        for (Integer id : foodGroupViewIds.values()) {
            View foodGroupLayout = view.findViewById(id);
            foodGroupLayout.setOnClickListener(categoryListener);
        }

        for (Integer id : componentViewIds.values()) {
            View fodmapLayout = view.findViewById(id);
            fodmapLayout.setOnClickListener(componentListener);
        }

        personaliseSwitch = (SwitchMaterial) view.findViewById(R.id.switch_personalise);
        personaliseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPersonalResponse(isChecked);
            }
        });
        // The listener is attached first, so restoring a stored true state fires it and writes the
        // same value back.
        personaliseSwitch.setChecked(isPersonalResponseOn());

        // Ticks the checks for the current filters, including values given to setFilter before the
        // view existed.
        refreshFodmapChecks(view);
        refreshFoodGroupChecks(view);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Opening the screen at progress 11 restarts the walkthrough at step 1 and shows it right
        // away, which stores step 2.
        if(settings.getInt("User progress", -1) == 11) {
            settings.edit().putInt("6wp walkthrough steps", 1).apply();
            showWalkthroughStep(view);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops a pending final walkthrough screen so it never runs against views of a destroyed
        // layout.
        walkthroughHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // Hides the action bar even when the screen is left without going through dismiss.
        super.onStop();

        ((AppCompatActivity) activity).getSupportActionBar().hide();
    }

    public void setFilterListener(FoodFilterFragment.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    /**
     * Can be called before the view exists: the refresh calls return early, and onCreateView ticks
     * the checks later. Only the component id is taken from the FilterComponent; rangeMin and
     * rangeMax keep their current values.
     */
    public void setFilter(int category, FilterComponent fodmapFilter) {
        this.foodGroupFilter = category;
        this.fodmapFilter = fodmapFilter.getCompenent_id();
        refreshFoodGroupChecks(null);
        refreshFodmapChecks(null);
    }

    /**
     * Same lookup as refreshFodmapChecks, but against foodGroupFilter.
     */
    public void refreshFoodGroupChecks(View view) {
        if (view == null) view = getView();
        if (view == null) return;

        for (Map.Entry<Integer, Integer> entry : foodGroupViewIds.entrySet()) {

            RoundCheckView rcv = view.findViewById(entry.getValue());
            rcv.setChecked(entry.getKey() == foodGroupFilter);
        }
    }

    // receives the applied filter settings
    public interface FilterListener {
        void onFilterApplied(int category, FilterComponent fodmapFilter, boolean isPersonalisedResponse);
    }
}
