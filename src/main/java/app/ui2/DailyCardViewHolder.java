/*
 * Binds one day's card in a recycler list: a combined chart of breath scores (a line) and meal
 * scores (bars) over half-hour slots, sleep and stress arcs, a symptom timeline, notes, goal arcs,
 * daily check icons and a period toggle. The adapter calls bind first, which stores the activity
 * and applies questionnaire answers and food filters. It then calls bindChart, which pushes one
 * DailyCard's data into the views. Tapping a chart value opens an inline details panel, and its
 * prev/next buttons walk the day's breath and meal entries through selectedMinute, the
 * minute-of-day key that the detail, delete and meal-viewer paths share. Most handlers reach the
 * day's data through the binding adapter's dailyCards list at the position field, and they return
 * early when no adapter is bound.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart.AnalyticsLogger;
import app.chart.NutritionCalculator;
import app.chart.NutritionCalculator.NutritionTotals;
import app.data.DigestiveAssistantAdapter;
import app.data.MealDatabase;
import app.dialogs.DualSelectionDialog;
import app.dialogs.GoalPopUpDialog;
import app.dialogs.PeriodOptionsDialog;
import app.dialogs.PeriodTrackingDialog;
import app.dialogs.ThresholdEditDialog;
import app.dialogs.TickPopupDialog;
import app.ui.list.NoteAdapter;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.ArcView;
import com.prirovo.healthcare.BarView;
import com.prirovo.healthcare.BreathMealListFragment;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.DailyCard;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.MealWrapper;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.MealLogActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.SymptomTimeline;
import com.prirovo.healthcare.ViewMealLogActivity;
import com.github.mikephil.charting.charts.CombinedChart;
import com.skydoves.balloon.Balloon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;




import xyz.klinker.android.drag_dismiss.DragDismissIntentBuilder;

public class DailyCardViewHolder extends RecyclerView.ViewHolder {

    /**
     * Static, so every holder shares these: the chart's content bottom and top pixel offsets,
     * captured by whichever bindChart call finds bindFoodFilters still 0 and kept from then on.
     */
    public static float bindFoodFilters = 0f;
    public static float bindCard        = 0f;

    /*
        Fields
     */
    public int position;
    /**
     * Offset of this card's day; handlers pass its negation as the day argument to log screens and
     * list fragments, and the period logic compares it against the adapter's period ranges.
     */
    public int dayOffset;
    public int mealSpan = 1;
    /** The adapter's dataVersion this holder's thresholds and answers were last filled from. */
    public int dataVersion = 0;

    /**
     * Daily targets set by applyFilters from questionnaire answers; 0 means no goal, which hides
     * the matching arc and makes its click handler return at once.
     */
    private int breathGoal = 0;
    private int mealGoal = 0;
    /**
     * Flags parsed from answers 17, 18 and 19 in applyFilters; in that order they gate the
     * visibility and tick state of the symptom (openSymptomLog), sleep (openBreathMealMenu) and
     * stress (onPoopClick) check icons.
     */
    private boolean onBarClickIndex = false;
    private boolean showMealViewer = false;
    private boolean showPoopList = false;

    /**
     * The day's breath-test and meal-log counts, recorded by updateCheckIcons and later shown
     * against the goals in GoalPopUpDialog.
     */
    private int breathCount = 0;
    private int mealCount = 0;

    /**
     * Assigned on every bind; colour lookups, dialogs and navigation all read it, so none of the
     * handlers or bindChart can run before bind.
     */
    private MainActivity activity;
    /**
     * Pixel position of the last single tap on the chart, written by the gesture listener and
     * compared in onValueSelected with the highlighted value to decide whether the tap really hit
     * it.
     */
    float touchX = 0f;
    float touchY = 0f;
    /**
     * Minute of the day of the entry shown in the details panel (for example 545 for 09:05); it is
     * the key into DailyCard.f_scores and food_logs for delete, navigation and the meal viewer,
     * and hideDetails resets it to 0.
     */
    private float selectedMinute = 0f;

    /* Details view */
    public View    detailsView;
    public View    mealDetailView;
    public View    detailTitleBar;
    public View    breathDetailView;
    public TextView detailLabel;
    public TextView detailTime;
    public BarView inulinBar;
    public BarView lactoseBar;
    public BarView fructoseBar;
    public BarView sorbitolBar;
    public BarView mannitolBar;
    public BarView fosBar;
    public BarView gosBar;
    /**
     * Bound to the food_detail_day_bar view; showMealDetail draws the whole day's score on it with
     * the selected meal's share marked from start to end.
     */
    public BarView confirmDelete;

    /**
     * Rows for mannitol, FOS (minuteToIndex) and GOS, which showMealDetail hides when their share
     * is 0.05 or less.
     */
    public LinearLayout mannitolWrapper;
    public LinearLayout minuteToIndex;
    public LinearLayout gosWrapper;
    /**
     * Tick icons for inulin, lactose, sorbitol and fructose, in that order; each opens a
     * TickPopupDialog for its food type code (-7, -9, -8, -10).
     */
    public ImageView    deleteMeal;
    public ImageView    ignoreDialog;
    public ImageView    deleteBreath;
    public ImageView    fructoseCheck;
    public TextView     breathScoreText;
    /**
     * Previous and next buttons of the details panel; onLeftClick is the next (right-hand) button.
     */
    public View         leftButton;
    public View         onLeftClick;
    public View         closeButton;
    public View         deleteButton;

    public View editThresholdView;
    public LinearLayout openEditThreshold;

    /*
        Other Views
     */
    public TextView       titleView;
    public ImageView      periodButton;
    public LinearLayout   contentBox;
    public CombinedChart  breathMealChart;
    public ArcView        sleepArc;
    public ArcView        stressArc;
    public ImageView      breathsPlusButton;
    public SymptomTimeline symptomsTimeline;
    public ImageView      symptomsPlusButton;
    public ImageView      notesPlusButton;
    public RecyclerView   notesList;
    private ArcView       breathDailyArc;
    private ArcView       mealDailyArc;
    /**
     * onLactoseClick is the bowel-movement arc and onSorbitolClick its container, whose tap opens
     * the bowel-movement balloon.
     */
    private ArcView       onLactoseClick;

    private View onSorbitolClick;
    private View breathArcContainer;
    private View mealArcContainer;
    /**
     * Text with the bowel-movement count, visible only when more than one is logged.
     */
    private TextView openMealLog;

    /**
     * The sleep, stress and symptom check icons, shown or hidden by applyFilters and ticked by
     * updateCheckIcons.
     */
    private ImageView openBreathMealMenu;
    private ImageView onPoopClick;
    private ImageView openSymptomLog;
    public LinearLayout breathTitleBox;
    

    /*
        Styling
     */
    private static final List<Integer> barColorScale = Arrays.asList(
            R.color.bar_low,
            R.color.bar_medium,
            R.color.bar_high);
    /**
     * Colour scales for the four intolerance bars; bindBars picks the one-colour grey scale when a
     * food filter's cutoff is -1 and the three-step scale otherwise.
     */
    private static final List<Integer> greyColorScale = Arrays.asList(
            R.color.grey_challenge_not_done);

    /**
     * Looks up every view once, wires the detail-panel handlers that need only holder state, and
     * configures the chart's fixed look; per-day data and the listeners that capture the activity
     * come later in bind and bindChart.
     */
    public DailyCardViewHolder(View itemView) {
        super(itemView);

        titleView = itemView.findViewById(R.id.card_title);
        periodButton = itemView.findViewById(R.id.period_button);
        contentBox = itemView.findViewById(R.id.daily_card_content_box);
        breathMealChart = itemView.findViewById(R.id.breath_meal_chart);
        sleepArc = itemView.findViewById(R.id.sleep_arc);
        stressArc = itemView.findViewById(R.id.stress_arc);
        breathsPlusButton = itemView.findViewById(R.id.breaths_meal_plus);
        symptomsTimeline = itemView.findViewById(R.id.symptoms_timeline);
        // On API level 27 and below the symptom timeline is drawn with a software layer; newer
        // levels keep the default layer type.
        if (Build.VERSION.SDK_INT <= 27) {
            symptomsTimeline.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        symptomsPlusButton = itemView.findViewById(R.id.symptoms_plus);
        notesPlusButton = itemView.findViewById(R.id.notes_plus);
        notesList = itemView.findViewById(R.id.notes_list_rv);

        /*
            Details View
         */
        detailsView = itemView.findViewById(R.id.daily_card_details);
        detailTitleBar = itemView.findViewById(R.id.daily_detail_title_bar);
        mealDetailView = detailsView.findViewById(R.id.daily_card_meal_detail);
        breathDetailView = detailsView.findViewById(R.id.daily_card_breath_detail);
        detailLabel = detailsView.findViewById(R.id.tv_daily_detail_label);
        detailTime = detailsView.findViewById(R.id.tv_daily_detail_time);
        inulinBar = detailsView.findViewById(R.id.food_detail_inulin_bar);
        lactoseBar = detailsView.findViewById(R.id.food_detail_lactose_bar);
        sorbitolBar = detailsView.findViewById(R.id.food_detail_sorbitol_bar);
        fructoseBar = detailsView.findViewById(R.id.food_detail_fructose_bar);
        mannitolBar = detailsView.findViewById(R.id.food_detail_mannitol_bar);
        fosBar = detailsView.findViewById(R.id.food_detail_fos_bar);
        gosBar = detailsView.findViewById(R.id.food_detail_gos_bar);
        confirmDelete = detailsView.findViewById(R.id.food_detail_day_bar);
        openEditThreshold = detailsView.findViewById(R.id.food_detail_whole_day);
        mannitolWrapper = detailsView.findViewById(R.id.food_detail_mannitol_wrapper);
        minuteToIndex = detailsView.findViewById(R.id.food_detail_fos_wrapper);
        gosWrapper = detailsView.findViewById(R.id.food_detail_gos_wrapper);
        deleteMeal = detailsView.findViewById(R.id.food_detail_inulin_check);
        ignoreDialog = detailsView.findViewById(R.id.food_detail_lactose_check);
        deleteBreath = detailsView.findViewById(R.id.food_detail_sorbitol_check);
        fructoseCheck = detailsView.findViewById(R.id.food_detail_fructose_check);
        breathScoreText = detailsView.findViewById(R.id.tv_daily_detail_breath_score);
        leftButton = detailsView.findViewById(R.id.daily_left_btn);
        onLeftClick = detailsView.findViewById(R.id.daily_right_btn);
        closeButton = detailsView.findViewById(R.id.iv_daily_detail_close);
        deleteButton = detailsView.findViewById(R.id.iv_daily_detail_delete);
        editThresholdView = detailsView.findViewById(R.id.tv_edit_threshold);

        /*
            Arcs etc.
         */
        breathDailyArc = itemView.findViewById(R.id.breath_daily_arc);
        mealDailyArc = itemView.findViewById(R.id.meal_daily_arc);
        onLactoseClick = itemView.findViewById(R.id.poop_daily_arc);
        onSorbitolClick = itemView.findViewById(R.id.poop_daily_arc_container);
        breathArcContainer = itemView.findViewById(R.id.breath_daily_arc_container);
        mealArcContainer = itemView.findViewById(R.id.meal_daily_arc_container);
        openMealLog = itemView.findViewById(R.id.tv_poop_count);

        openBreathMealMenu = itemView.findViewById(R.id.sleep_daily_check);
        onPoopClick = itemView.findViewById(R.id.stress_daily_check);
        openSymptomLog = itemView.findViewById(R.id.symptom_daily_check);
        breathTitleBox = itemView.findViewById(R.id.daily_card_breath_title_box);

        /*
            Attach listeners
         */
        detailTitleBar.setOnClickListener(this::onDetailTitleClick);
        leftButton.setOnClickListener(this::onPrevClick);
        onLeftClick.setOnClickListener(this::onNextClick);
        closeButton.setOnClickListener(this::onCloseClick);
        deleteButton.setOnClickListener(this::onDeleteButtonClick);
        editThresholdView.setOnClickListener(this::onEditThresholdClick);
        deleteMeal.setOnClickListener(this::onInulinCheckClick);
        ignoreDialog.setOnClickListener(this::onLactoseCheckClick);
        deleteBreath.setOnClickListener(this::onSorbitolCheckClick);
        fructoseCheck.setOnClickListener(this::onFructoseCheckClick);

        sleepArc.showDecimals = true;
        stressArc.showDecimals = true;

        int defaultTextColor = itemView.getContext().getResources().getColor(
                R.color.grey_default);
        int defaultGridColor = itemView.getContext().getResources().getColor(
                R.color.daily_cards_grid);

        // Zoom, drag and highlight-per-drag are off, so a touch on the chart can only be a tap
        // that selects or deselects a value.
        breathMealChart.setPinchZoom(false);
        breathMealChart.setDrawBarShadow(false);
        breathMealChart.setScaleXEnabled(false);
        breathMealChart.setScaleYEnabled(false);
        breathMealChart.setDescription(null);
        breathMealChart.getLegend().setEnabled(false);
        breathMealChart.setDragEnabled(false);
        breathMealChart.setHighlightPerDragEnabled(false);
        breathMealChart.setMinOffset(4f);
        breathMealChart.setExtraOffsets(4f, 5f, 5.5f, 10f);

        XAxis xAxis = breathMealChart.getXAxis();
        // X values are half-hour slot indexes from toMinuteIndex, so 48 slots cover 24 hours;
        // bindChart sets the minimum from the day's start hour.
        xAxis.setAxisMaximum(48);
        xAxis.setDrawLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(12.0f);
        xAxis.setTextColor(defaultTextColor);
        xAxis.setGridLineWidth(0.2f);
        xAxis.setGridColor(defaultGridColor);
        xAxis.setAxisLineColor(defaultGridColor);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Turns a slot index into an hour label: value 30 halves to 15 and prints "15",
                // and value 13 gives 6.5, which rounds to 7 and prints "07".
                return String.format("%02d", Math.round(value / 2));
            }
        });

        YAxis yAxisLeft = breathMealChart.getAxisLeft();
        yAxisLeft.setDrawGridLines(true);
        yAxisLeft.setAxisLineColor(defaultGridColor);
        yAxisLeft.setGridColor(defaultGridColor);
        // The 0 to 10 range fits breath scores divided by 10 and meal scores scaled by 10 and
        // capped per meal at 10.
        yAxisLeft.setAxisMinimum(0f);
        yAxisLeft.setAxisMaximum(10f);
        yAxisLeft.setTextSize(12.0f);
        yAxisLeft.setTextColor(defaultTextColor);
        yAxisLeft.setGridLineWidth(0.2f);

        // Three forced labels fall on 0, 5 and 10, and the formatter blanks the 0 label.
        yAxisLeft.setLabelCount(3, true);
        yAxisLeft.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return value == 0f ? "" : String.format("%.0f", value);
            }
        });

        // The right axis is hidden completely, so only the left axis shows values.
        AxisBase yAxisRight = breathMealChart.getAxisRight();
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setDrawAxisLine(false);
        yAxisRight.setDrawLabels(false);

        // Marker view drawn at the highlighted value, inflated from daily_card_marker_view.
        ChartRenderer marker = new ChartRenderer(
                itemView.getContext(), R.layout.daily_card_marker_view);
        breathMealChart.setMarker(marker);

        breathMealChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartSingleTapped(MotionEvent event) {
                // Only the single-tap position is kept; onValueSelected reads these fields to
                // measure how far the tap was from the value.
                touchX = event.getX();
                touchY = event.getY();
            }
            @Override
            public void onChartScale(MotionEvent event, float x, float y) {

            }

            @Override
            public void onChartFling(MotionEvent event, MotionEvent lastEvent, float velocityX, float velocityY) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent event) {

            }

            @Override
            public void onChartLongPressed(MotionEvent event) {

            }

            @Override
            public void onChartTranslate(MotionEvent event, float dX, float dY) {

            }

            @Override
            public void onChartGestureStart(MotionEvent event, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent event, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }
        });

        breathMealChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight highlight) {
                // squared distance between the touch point and the highlighted value
                double distance;
                // For bars, only the vertical gap counts when the tap lies above the highlight
                // point; a tap lower on the bar gives a negative difference, which is clamped to
                // 0, so a tap anywhere inside the bar body is a hit.
                if (entry instanceof BarEntry) {
                    // bar chart
                    distance = Math.pow(highlight.getXPx() - touchX, 2);
                    distance += Math.pow(Math.max(highlight.getYPx() - touchY, 0), 2);
                } else {
                    // line chart
                    distance = Math.pow(highlight.getXPx() - touchX, 2);
                    distance += Math.pow(highlight.getYPx() - touchY, 2);
                }

                // Taps more than 30 dp from the value count as misses. For example, at a density
                // of 2, 30 dp is 60 px, so a tap 40 px to the side and 50 px above gives 1600 +
                // 2500 = 4100 > 3600. A miss hides the details and clears the highlight first, and
                // opens the breath/meal list 100 ms later.
                if (distance > Math.pow(AppUtils.dpToPx(activity, 30), 2)) {
                    hideDetails(true);
                    new Handler().postDelayed(() -> openBreathList(), 100);
                    AnalyticsLogger.logEvent("tapped_meal_chart");
                } else {
                    showSelectedEntry(entry);

                    // check the walkthrough
                    SharedPreferences defaultPrefs =
                            PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
                    // Walkthrough hook: only at user progress 7 and walkthrough step 22 does
                    // selecting a value also press the log_meal_part_2_arrow view 150 ms later.
                    final int currentProgress = defaultPrefs.getInt("User progress", -1);
                    final int currentStep = defaultPrefs.getInt("6wp walkthrough steps", 0);
                    if (currentProgress == 7 && currentStep == 22) {
                        ImageView button = itemView.findViewById(R.id.log_meal_part_2_arrow);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                button.callOnClick();
                            }
                        }, 150);
                    }
                }
            }

            @Override
            public void onNothingSelected() {
                // The chart has already dropped its highlight, so only the panel is hidden and the
                // highlight is not reset again.
                hideDetails(false);
            }

            private void openBreathList() {
                // The list fragment gets the negated day offset as its day argument.
                activity.displayFragment(BreathMealListFragment.newInstance(-dayOffset),
                        "BreathMealListFragment", true);
            }
        });
        breathMealChart.invalidate();
    }

    /**
     * Closes the details panel and sets selectedMinute back to 0. When resetSelection is true it
     * also clears the chart highlight, because a data set index of -1 highlights nothing. It then
     * restores the normal meal bar colour.
     */
    private void hideDetails(boolean resetSelection) {
        detailsView.setVisibility(View.GONE);
        selectedMinute = 0;
        if (resetSelection) {
            breathMealChart.highlightValue(0, -1);
        }
        updateMarkerColor(false);
    }

    /**
     * Chooses the deletion target by selectedMinute: a meal logged at that minute takes precedence
     * over a breath test at the same minute, and if neither exists no dialog opens. The confirmed
     * action is passed to the adapter together with this card's position.
     */
    private void showDeleteDialog() {
        // figure out whats selected
        DigestiveAssistantAdapter adapter = (DigestiveAssistantAdapter) getBindingAdapter();
        if (adapter == null) {
            return;
        }

        DailyCard dailyCard = adapter.dailyCards.get(this.position);
        if (dailyCard == null) {
            return;
        }

        if (dailyCard.food_logs.get(this.selectedMinute) != null) {
            new AlertDialog.Builder(this.activity)
                .setMessage(R.string.dialog_delete_meal)
                .setTitle(dailyCard.food_logs.get(this.selectedMinute).label)
                .setPositiveButton(R.string.dialog_delete,
                        (dialog, which) -> this.onDeleteMealConfirmed(adapter, dialog, which))
                .setNegativeButton(R.string.dialog_cancel, DailyCardViewHolder::onMealCancel)
                .show();
        } else if (dailyCard.f_scores.get(this.selectedMinute) != null) {
            new AlertDialog.Builder(this.activity)
                    .setMessage(R.string.dialog_delete_breath)
                    .setPositiveButton(R.string.dialog_delete,
                            (dialog, which) -> this.onDeleteBreathConfirmed(adapter, dialog, which))
                    .setNegativeButton(R.string.dialog_cancel, DailyCardViewHolder::onBreathCancel)
                    .show();
        }
    }

    /**
     * Opens ThresholdEditDialog on the adapter's thresholdScores map and reloads all adapter data
     * when the dialog calls back, so every card rebinds with the new thresholds.
     */
    private void showThresholdEditor() {
        DigestiveAssistantAdapter adapter = (DigestiveAssistantAdapter) getBindingAdapter();
        if (adapter == null) {
            return;
        }

        ThresholdEditDialog dialog = new ThresholdEditDialog(
                adapter.thresholdScores,
                () -> reloadAdapter(adapter));
        AppUtils.showDialog(this.activity, dialog);
    }

    /**
     * While a meal is shown (showMeal true), all meal bars take the deselected colour; otherwise
     * they take the normal marker colour. bindChart gives the bar set the normal marker colour as
     * a fully opaque highlight colour, so the selected bar keeps that colour while the rest dim.
     * The method returns while the chart has no data.
     */
    private void updateMarkerColor(boolean showMeal) {
        if (breathMealChart.getData() == null) {
            return;
        }
        CombinedData data = breathMealChart.getData();
        if (data.getDataSetByIndex(0) == null) {
            return;
        }

        int color = activity.getResources().getColor(showMeal ?
                R.color.daily_cards_meal_marker_deselected :
                R.color.daily_cards_meal_marker);
        // In CombinedData the line data sets come before the bar data sets, so index 1 is the meal
        // BarDataSet built in bindChart.
        BarDataSet mealDataSet = (BarDataSet) data.getDataSetByIndex(1);
        mealDataSet.setColor(color);
    }

    /**
     * Deletes the meal logged at selectedMinute on this card; the adapter owns the data and
     * whatever refresh follows.
     */
    private void onDeleteMealConfirmed(
            DigestiveAssistantAdapter adapter,
            DialogInterface dialogInterface,
            int i) {
        adapter.deleteMealLogById(position, this.selectedMinute);
    }

    private static void reloadAdapter(DigestiveAssistantAdapter adapter) {
        adapter.reloadData();
    }

    /**
     * Cancel handlers do nothing beyond the dismissal that the dialog button already performs.
     */
    private static void onMealCancel(DialogInterface dialogInterface, int i) {
    }

    private static void onBreathCancel(DialogInterface dialogInterface, int i) {
    }

    private void onDeleteBreathConfirmed(
            DigestiveAssistantAdapter adapter,
            DialogInterface dialogInterface,
            int i) {
        adapter.deleteBreathTest(position, this.selectedMinute);
    }

    private void onDetailTitleClick(View v) {
        openMealViewer();
    }

    /**
     * Prev and next move the detail selection to the nearest earlier or later breath or meal entry
     * of the day.
     */
    private void onPrevClick(View v) {
        moveSelection(true);
    }
    private void onNextClick(View v) {
        moveSelection(false);
    }
    private void onCloseClick(View v) {
        hideDetails(true);
    }
    private void onDeleteButtonClick(View v) {
        showDeleteDialog();
    }
    private void onEditThresholdClick(View v) {
        showThresholdEditor();
    }
    /**
     * Food type codes shared with the adapter's threshold map and TickPopupDialog: -7 inulin, -9
     * lactose, -8 sorbitol, -10 fructose.
     */
    private void onInulinCheckClick(View v) {
        showCheckPopup(-7);
    }
    private void onLactoseCheckClick(View v) {
        showCheckPopup(-9);
    }
    private void onSorbitolCheckClick(View v) {
        showCheckPopup(-8);
    }
    private void onFructoseCheckClick(View v) {
        showCheckPopup(-10);
    }

    /**
     * Shows the tick popup anchored at the tapped icon's screen position, with that food type's
     * threshold (the first value of its pair), or -1 when the adapter holds no threshold for it.
     * An unknown code leaves the anchor at (0, 0).
     */
    private void showCheckPopup(int foodType) {
        DigestiveAssistantAdapter adapter = (DigestiveAssistantAdapter) getBindingAdapter();
        if (adapter == null) {
            return;
        }

        float threshold = -1f;
        if (adapter.thresholdScores.containsKey(foodType)) {
            threshold = adapter.thresholdScores.get(foodType).first;
        }

        int[] location = new int[]{0, 0};
        switch (foodType) {
            case -10:
                fructoseCheck.getLocationOnScreen(location);
                break;
            case -9:
                ignoreDialog.getLocationOnScreen(location);
                break;
            case -8:
                deleteBreath.getLocationOnScreen(location);
                break;
            case -7:
                deleteMeal.getLocationOnScreen(location);
                break;
            default:
                break;
        }
        AppUtils.showDialog(activity,
                new TickPopupDialog(location[0], location[1], foodType, threshold));
    }

    /**
     * mutate() gives the icon its own drawable state, so the tint does not spread to other views
     * using the same resource. Below Lollipop the drawable is wrapped with DrawableCompat and set
     * back on the view so the tint applies.
     */
    public void tintPeriodSelected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            periodButton.getDrawable().mutate().setTint(activity.getResources().getColor(R.color.period_tracking_selected));
        } else {
            Drawable wrapped = DrawableCompat.wrap(periodButton.getDrawable().mutate());
            DrawableCompat.setTint(wrapped, activity.getResources().getColor(R.color.period_tracking_selected));
            periodButton.setImageDrawable(wrapped);
        }
    }

    /**
     * Same as tintPeriodSelected, but with the unselected colour; bindChart calls it before
     * deciding whether to select.
     */
    public void tintPeriodUnselected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            periodButton.getDrawable().mutate().setTint(activity.getResources().getColor(R.color.period_tracking_unselected));
        } else {
            Drawable wrapped = DrawableCompat.wrap(periodButton.getDrawable().mutate());
            DrawableCompat.setTint(wrapped, activity.getResources().getColor(R.color.period_tracking_unselected));
            periodButton.setImageDrawable(wrapped);
        }
    }

    /**
     * Opens the symptom list for this card's day, passing the negated offset.
     */
    private void onSymptomChartClick(MainActivity activity, View v) {
        AnalyticsLogger.logEvent("Tapped Symptom Chart");
        AnalyticsLogger.logEvent("tapped_symptom_chart");
        activity.displayFragment(SymptomListFragment.newInstance(dayOffset * -1),
                "SymptomsListFragment", true);
    }

    /**
     * The goal popup shows the day's meal count against the goal and is placed at the arc's screen
     * position; with no goal (0) the tap is ignored. The final true argument distinguishes the
     * meal popup from the breath one in onBreathArcClick.
     */
    private void onMealArcClick(MainActivity activity, View v) {
        if (mealGoal == 0) {
            return;
        }

        int[] location = new int[]{0, 0};
        mealDailyArc.getLocationOnScreen(location);
        GoalPopUpDialog goalPopUpDialog =
                new GoalPopUpDialog(location[0], location[1], mealGoal, mealCount, true);
        AppUtils.showDialog(activity, goalPopUpDialog);
    }

    private void onBreathArcClick(MainActivity activity, View v) {
        if (breathGoal == 0) {
            return;
        }

        int[] location = new int[]{0, 0};
        breathDailyArc.getLocationOnScreen(location);
        GoalPopUpDialog goalPopUpDialog =
                new GoalPopUpDialog(location[0], location[1], breathGoal, breathCount, false);
        AppUtils.showDialog(activity, goalPopUpDialog);
    }

    private void onPoopArcClick(View v) {
        showPoopBalloon();
    }

    /**
     * Offers breath or meal logging in a two-option dialog. The breath choice starts a breath
     * test. The meal choice opens MealLogActivity for this card's day (days_offset is the negated
     * dayOffset) with request code 1 and no transition animation. Both choices dismiss the dialog
     * afterwards.
     */
    private void onLogMealOrBreathClick(MainActivity activity, View v) {
        final DualSelectionDialog dialogFragment =
                DualSelectionDialog.newInstance(
                        activity.getResources().getString(
                                R.string.dialog_breath_or_meal_log),
                        activity.getResources().getString(
                                R.string.dialog_breath_or_meal_breath),
                        activity.getResources().getString(
                                R.string.dialog_breath_or_meal_meal),
                        R.drawable.ic_breath,
                        R.drawable.ic_da_meal);
        dialogFragment.paddingLeft = 10;
        dialogFragment.setSelectionListener(new DualSelectionDialog.SelectionListener() {
            @Override
            public void onFirstOptionSelected() {
                AnalyticsLogger.logEvent(
                        "Pressed Log Breath Button From Card");
                AnalyticsLogger.logEvent("pressed_log_breath_card");
                AppUtils.startBreathTest(activity);
                dialogFragment.dismiss();
            }

            @Override
            public void onSecondOptionSelected() {
                int days = dayOffset * -1;
                AnalyticsLogger.logEvent("Pressed Log Meal From Card");
                AnalyticsLogger.logEvent("pressed_log_meal_card");
                Intent intent = new Intent(activity, MealLogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("days_offset", days);
                activity.startActivityForResult(intent, 1);
                dialogFragment.dismiss();
            }
        });

        AppUtils.showDialog(activity, dialogFragment);
    }

    /**
     * Opens log screen 8 for this day; the sleep, stress and note handlers below use screens 3, 4
     * and 7 with the same negated-offset day argument.
     */
    private void onLogSymptomClick(MainActivity activity, View v) {
        int days = dayOffset * -1;
        AnalyticsLogger.logEvent("Pressed Log Symptom From Card");
        AnalyticsLogger.logEvent("pressed_log_symptom_card");
        AppUtils.openLogScreen(activity, 8, days);
    }

    private void onSleepViewClick(MainActivity activity, View v) {
        AnalyticsLogger.logEvent("Tapped Sleep View");
        AnalyticsLogger.logEvent("tapped_sleep_chart");

        int days = dayOffset * -1;
        AnalyticsLogger.logEvent("Pressed Log Sleep Button From Card");
        AppUtils.openLogScreen(activity, 3, days);
    }

    private void onStressViewClick(MainActivity activity, View v) {
        AnalyticsLogger.logEvent("Tapped Stress View");
        AnalyticsLogger.logEvent("tapped_stress_chart");

        int days = dayOffset * -1;
        AnalyticsLogger.logEvent("Pressed Log Stress Button From Card");
        AppUtils.openLogScreen(activity, 4, days);
    }

    private void onNoteLogClick(MainActivity activity, View v) {
        int days = dayOffset * -1;
        AnalyticsLogger.logEvent("Pressed Log Note From Card");
        AnalyticsLogger.logEvent("pressed_log_note_card");

        AppUtils.openLogScreen(activity, 7, days);
    }

    /**
     * Period i covers the day offsets above periodOffsets[i] and up to periodStarts[i], the same
     * range that bindChart tints. The first period matching a case decides the action. If none
     * matches, a new period is started.
     */
    private void onPeriodButtonClick(MainActivity activity, View v) {
        DigestiveAssistantAdapter adapter = (DigestiveAssistantAdapter) getBindingAdapter();
        if (adapter == null) {
            return;
        }

        boolean isNew = true;
        for (int i = 0; i < adapter.periodStarts.size(); i++) {
            int index = adapter.periodStarts.get(i);
            // Strictly inside a period, but not on its start: the end offset becomes this day,
            // which drops this day and every lower offset. For example, range 6..10 (offset 5,
            // start 10) tapped at 8 becomes 9..10. All cards are rebound because several tints may
            // change.
            if (dayOffset > adapter.periodOffsets.get(i) && dayOffset < adapter.periodStarts.get(i)) {
                adapter.adjustPeriodLength(this, index);
                adapter.notifyDataSetChanged();

                // Removing and then adding at i replaces the element in place, which keeps
                // periodStarts and periodOffsets aligned by index.
                adapter.periodOffsets.remove(i);
                adapter.periodOffsets.add(i, this.dayOffset);
                isNew = false;
                break;
            }

            // One below the range: the range extends downward to include this day. For example,
            // offset 5 tapped at 5 becomes 4, giving 5..10, and this card is tinted at once.
            if (dayOffset == adapter.periodOffsets.get(i)) {
                adapter.adjustPeriodLength(this, index);
                tintPeriodSelected();

                adapter.periodOffsets.remove(i);
                adapter.periodOffsets.add(i, this.dayOffset - 1);
                isNew = false;
                break;
            } else if (this.dayOffset == adapter.periodStarts.get(i) + 1) {
                adapter.adjustPeriodLength(this, index);
                tintPeriodSelected();

                adapter.periodStarts.remove(i);
                adapter.periodStarts.add(i, this.dayOffset);
                isNew = false;
                break;
            } else if (this.dayOffset == adapter.periodStarts.get(i)) {
                DailyCard card = adapter.dailyCards.get(index);
                PeriodOptionsDialog periodOptionsDialog =
                        new PeriodOptionsDialog(
                                card.period,
                                adapter,
                                index,
                                i);

                AppUtils.showDialog(activity, periodOptionsDialog);
                isNew = false;
                break;
            }
        }

        if (isNew) {
            PeriodTrackingDialog periodTrackingDialog =
                    PeriodTrackingDialog.newInstance(dayOffset * -1);
            AppUtils.showDialog(activity, periodTrackingDialog);
        }
    }

    /*
        Helpers
     */

    private int toMinuteIndex(float minute) {
        // Maps a minute of the day to its half-hour chart slot by truncation: 545 (09:05) gives
        // 18, 29 gives 0 and 1439 gives 47.
        return (int)(minute / 30f);
    }

    /**
     * Finds the nearest breath or meal minute before (backwards) or after the selected one. The
     * early breaks require both maps to iterate their keys in ascending minute order. If there is
     * no candidate, nextMinute stays -1 and nothing changes.
     */
    private void moveSelection(boolean backwards) {
        DigestiveAssistantAdapter adapter = (DigestiveAssistantAdapter) getBindingAdapter();
        if (adapter == null) {
            return;
        }

        DailyCard dailyCard = adapter.dailyCards.get(this.position);
        if (dailyCard == null) {
            return;
        }

        float nextMinute = -1f;
        boolean isMealLog = false;

        // Backwards keeps the last breath key below the selection; forwards takes the first key
        // above it.
        for (float minute: dailyCard.f_scores.keySet()) {
            if (backwards) {
                if (minute < this.selectedMinute) {
                    nextMinute = minute;
                } else {
                    break;
                }
            } else if (minute > this.selectedMinute) {
                nextMinute = minute;
                break;
            }
        }

        // A meal replaces the breath candidate only when it is strictly nearer, so when both exist
        // at the same minute the breath test wins in either direction.
        for (float minute: dailyCard.food_logs.keySet()) {
            if (backwards) {
                if (minute < this.selectedMinute) {
                    if (minute > nextMinute) {
                        nextMinute = minute;
                        isMealLog = true;
                    }
                } else {
                    break;
                }
            } else if (minute > this.selectedMinute) {
                if (nextMinute == -1f || (nextMinute >= 0 && minute < nextMinute)) {
                    nextMinute = minute;
                    isMealLog = true;
                }
                break;
            }
        }

        if (nextMinute == -1f) {
            return;
        }

        this.selectedMinute = nextMinute;
        // The highlight sits at the slot index with stack index -1; data index 0 picks the
        // combined chart's line data (breaths) and 1 its bar data (meals).
        Highlight highlight = new Highlight(this.toMinuteIndex(nextMinute), 0,
                -1);
        if (isMealLog) {
            highlight.setDataIndex(1);
            showMealDetail(dailyCard.food_logs);
        } else {
            highlight.setDataIndex(0);
            showBreathDetail(
                    nextMinute, dailyCard.f_scores.get(nextMinute));
        }
        breathMealChart.highlightValue(highlight);

        // The nav buttons are recomputed against the new selectedMinute.
        updateNavButtons(dailyCard);
    }

    /**
     * Formats the time as HH:MM from the minute (545 gives "09:05") and the stored score divided
     * by 10 with one decimal, followed by a band word: below 3.4 low, below 6.7 medium, otherwise
     * high. A raw score of 52 shows "5.2" in the medium colour. The normal meal bar colour is
     * restored too.
     */
    private void showBreathDetail(float minute, Pair<Long, Float> value) {

        AnalyticsLogger.logEvent(
                "breath_meal_chart_showed_breath_detail");
        mealDetailView.setVisibility(View.GONE);
        breathDetailView.setVisibility(View.VISIBLE);
        detailLabel.setText("Breath Test");
        detailTime.setText(String.format("%02d:%02d",
                (int)(minute / 60f),
                (int)(minute % 60f)));

        float score = value.second;
        score = score / 10f;

        String text = String.format("%1.1f ", score);

        if (score < 3.4f) {
            breathScoreText.setTextColor(
                    activity.getResources().getColor(R.color.breath_explanation_low));
            text += activity.getResources().getString(R.string.indicator_text_low);
        } else if (score < 6.7f) {
            breathScoreText.setTextColor(
                    activity.getResources().getColor(R.color.breath_explanation_med));
            text +=
                activity.getResources().getString(R.string.indicator_text_medium);
        } else {
            breathScoreText.setTextColor(
                    activity.getResources().getColor(R.color.breath_explanation_high));
            text +=
                activity.getResources().getString(R.string.indicator_text_high);
        }

        breathScoreText.setText(text);
        updateMarkerColor(false);
    }

    /**
     * Maps a tapped chart entry back to a log by comparing each key's slot index with the entry's
     * x. The first key in that slot wins, so with two meals in one half hour the first in
     * iteration order is shown. selectedMinute changes only on a match, but the panel opens and
     * the nav buttons are refreshed in every case.
     */
    private void showSelectedEntry(Entry chartEntry) {
        DigestiveAssistantAdapter adapter = (DigestiveAssistantAdapter) getBindingAdapter();
        if (adapter == null) {
            return;
        }

        DailyCard dailyCard = adapter.dailyCards.get(this.position);
        if (dailyCard == null) {
            return;
        }

        detailsView.setVisibility(View.VISIBLE);
        if (chartEntry instanceof BarEntry) {
            // meal log
            for (Map.Entry<Float, NutritionTotals> entry
                    : dailyCard.food_logs.entrySet()) {
                int thisIndex = toMinuteIndex(entry.getKey());
                if (thisIndex == chartEntry.getX()) {
                    this.selectedMinute = entry.getKey();
                    showMealDetail(dailyCard.food_logs);
                    break;
                }
            }
        } else {
            // breath test
            for (Map.Entry<Float, Pair<Long, Float>> entry
                    : dailyCard.f_scores.entrySet()) {
                int thisIndex = toMinuteIndex(entry.getKey());
                if (thisIndex == chartEntry.getX()) {
                    this.selectedMinute = entry.getKey();
                    showBreathDetail(entry.getKey(), entry.getValue());
                    break;
                }
            }
        }
        updateNavButtons(dailyCard);
    }

    /**
     * Shows prev when any breath or meal lies before selectedMinute and next when any lies after;
     * an entry at exactly selectedMinute counts for neither. The breath loop stops at its first
     * later key, and the meal loop runs only while one flag is still false.
     */
    private void updateNavButtons(DailyCard dailyCard) {
        boolean showLeft = false;
        boolean showRight = false;

        for (float minute: dailyCard.f_scores.keySet()) {
            if (minute < this.selectedMinute) {
                showLeft = true;
            } else if (minute > this.selectedMinute) {
                showRight = true;
                break;
            }
        }

        if (!showLeft || !showRight) {
            for (float minute : dailyCard.food_logs.keySet()) {
                if (!showLeft || !showRight) {
                    if (minute < this.selectedMinute) {
                        showLeft = true;
                    } else if (minute > this.selectedMinute) {
                        showRight = true;
                    }
                } else {
                    break;
                }
            }
        }

        leftButton.setVisibility(showLeft ? View.VISIBLE : View.GONE);
        onLeftClick.setVisibility(showRight ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns without any change when no meal is logged at selectedMinute.
     */
    private void showMealDetail(LinkedHashMap<Float, NutritionTotals> logs) {
        if (!logs.containsKey(selectedMinute)) {
            return;
        }

        AnalyticsLogger.logEvent(
                "breath_meal_chart_showed_meal_detail");
        NutritionTotals totals = logs.get(selectedMinute);
        mealDetailView.setVisibility(View.VISIBLE);
        breathDetailView.setVisibility(View.GONE);
        SpannableString mLabel = new SpannableString(totals.label);
        mLabel.setSpan(new UnderlineSpan(), 0, mLabel.length(), 0);
        mLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, mLabel.length(), 0);
        detailLabel.setText(mLabel);
        detailTime.setText(String.format("%02d:%02d",
                (int)(selectedMinute / 60f),
                (int)(selectedMinute % 60f)));

        // Each share is drawn as a fraction between 0 and 1 with the bar's own colour scale.
        inulinBar.setLevels(totals.inulin_percentage, 0f, 1f, true);
        lactoseBar.setLevels( totals.lactose_percentage, 0f, 1f, true);
        sorbitolBar.setLevels(totals.sorbitol_percentage, 0f, 1f, true);
        fructoseBar.setLevels( totals.fructose_percentage, 0f, 1f, true);
        mannitolBar.setLevels( totals.mannitol_percentage, 0f, 1f, true);
        fosBar.setLevels( totals.fos_percentage, 0f, 1f, true);
        gosBar.setLevels( totals.gos_percentage, 0f, 1f, true);

        // Mannitol, FOS and GOS rows appear only above a 0.05 share, so 0.04 hides a row; the
        // other four rows are always shown.
        mannitolWrapper.setVisibility(
                totals.mannitol_percentage > 0.05 ? View.VISIBLE : View.GONE);
        minuteToIndex.setVisibility(
                totals.fos_percentage > 0.05 ? View.VISIBLE : View.GONE);
        gosWrapper.setVisibility(
                totals.gos_percentage > 0.05 ? View.VISIBLE : View.GONE);

        // figure out marker start/end
        ArrayList<NutritionTotals> basket = new ArrayList<>();
        float start = 0f;
        float end = 1f;
        for (Map.Entry<Float, NutritionTotals> entry: logs.entrySet()) {
            if (entry.getKey() == selectedMinute) {
                NutritionCalculator calculator = new NutritionCalculator();
                start = calculator.getOverallScore(basket);
            }
            basket.add(entry.getValue());
            if (entry.getKey() == selectedMinute) {
                NutritionCalculator calculator = new NutritionCalculator();
                end = calculator.getOverallScore(basket);
            }
        }
        NutritionCalculator calculator = new NutritionCalculator();
        float score = calculator.getOverallScore(basket);
        confirmDelete.setLevels( score, start, end, true);

        // Dims the unselected meal bars while this meal is shown.
        updateMarkerColor(true);
    }

    /*
        Bind
     */
    public void bind(final MainActivity activity,
                     final List<Answer> answers,
                     final LinkedHashMap<Integer, Pair<Float, Float>> foodFilters,
                     boolean viewingCurrentPeriod) {
        // The activity is stored first, because bindBars reads it through setCheckIcon and every
        // handler reads it. Click listeners are attached again on every bind so their lambdas
        // capture the current activity.
        this.activity = activity;

        applyFilters(answers);

        bindBars(foodFilters);

        // bindChart applies the same visibility again from its own argument.
        periodButton.setVisibility(viewingCurrentPeriod ? View.VISIBLE : View.GONE);

        this.symptomsTimeline.setOnClickListener(v ->
                onSymptomChartClick(activity, v));

        mealArcContainer.setOnClickListener(v ->
                onMealArcClick(activity, v));

        breathArcContainer.setOnClickListener(v ->
                onBreathArcClick(activity, v));

        // bowel movement onclick
        onSorbitolClick.setOnClickListener(this::onPoopArcClick);

        // log meal or breath
        this.breathsPlusButton.setOnClickListener(v ->
                onLogMealOrBreathClick(activity, v));

        // log symptom
        this.symptomsPlusButton.setOnClickListener(v ->
                onLogSymptomClick(activity, v));

        // sleep
        this.sleepArc.setOnClickListener(v ->
                onSleepViewClick(activity, v));

        // stress
        this.stressArc.setOnClickListener(v ->
                onStressViewClick(activity, v));

        // log note
        this.notesPlusButton.setOnClickListener(v ->
                onNoteLogClick(activity, v));

        // period button
        this.periodButton.setOnClickListener(v ->
                onPeriodButtonClick(activity, v));

    }

    /**
     * Builds a balloon under the bowel-movement arc container, with an overlay marking the
     * anchor's screen position. The balloon's arc shows the day's count against a target of 1, and
     * its text is plural only above 1, so 0 reads "0 poop logged". It also wires the balloon's two
     * links. Tapping the balloon dismisses it.
     */
    private void showPoopBalloon() {

        DigestiveAssistantAdapter adapter = (DigestiveAssistantAdapter) getBindingAdapter();
        if (adapter == null) {
            return;
        }

        DailyCard dailyCard = adapter.dailyCards.get(this.position);
        if (dailyCard == null) {
            return;
        }

        int[] location = new int[]{0, 0};
        onSorbitolClick.getLocationOnScreen(location);

        Balloon poopBalloon = new Balloon.Builder(CustomApplication.getAppContext())
                .setLayout(R.layout.balloon_poop_log)
                .setArrowSize(15)
                .setArrowOrientation(com.skydoves.balloon.ArrowOrientation.TOP)
                .setCornerRadius(5.0f)
                .setArrowPositionRules(com.skydoves.balloon.ArrowPositionRules.ALIGN_ANCHOR)
                .setBalloonAnimation(com.skydoves.balloon.BalloonAnimation.FADE)
                .setArrowColorResource(R.color.white)
                .setOverlayColorResource(R.color.grey_opacity_3)
                .setIsVisibleOverlay(true)
                .setOverlayPadding(5.0f)
                .setMarginRight(10)
                .setMarginTop(5)
                .setOverlayPosition(new Point(location[0], location[1]))
                .setBalloonOverlayAnimation(com.skydoves.balloon.overlay.BalloonOverlayAnimation.FADE)
                .setDismissWhenClicked(true)
                .build();

        // set the arc
        ArcView poopPopUpArc = poopBalloon.getContentView().findViewById(R.id.poop_pop_up_arc);
        poopPopUpArc.setValueAndTarget(
                dailyCard.poop_logs_count,
                1f,
                R.color.daily_cards_symptom_marker);

        // set the text
        TextView poopPopUpText = poopBalloon.getContentView().findViewById(R.id.poop_pop_up_text);
        if (dailyCard.poop_logs_count > 1) {
            poopPopUpText.setText(dailyCard.poop_logs_count + " poops logged");
        } else {
            poopPopUpText.setText(dailyCard.poop_logs_count + " poop logged");
        }

        //attach link for see logs
        poopBalloon.getContentView().findViewById(R.id.poop_pop_up_see_logs).setOnClickListener(view -> {
            onSeeLogsClick(poopBalloon, view);
        });

        // trends
        poopBalloon.getContentView().findViewById(R.id.poop_pop_up_trends).setOnClickListener(view -> {
            onTrendsClick(adapter, poopBalloon, view);
        });

        // Anchored below the same container whose screen position seeds the overlay.
        poopBalloon.showAlignBottom(onSorbitolClick);
    }

    /**
     * Opens the bowel-movement list for this day under the tag "BreathMealListFragment", then
     * closes the balloon.
     */
    private void onSeeLogsClick(final Balloon poopBalloon, final View view) {
        activity.displayFragment(PoopListFragment.newInstance(-dayOffset), "BreathMealListFragment", true);
        poopBalloon.dismiss();
    }

    /**
     * Static because it needs only the adapter's activity; it switches to the trends tab and then
     * dismisses the balloon.
     */
    private static void onTrendsClick(
            final DigestiveAssistantAdapter adapter,
            final Balloon poopBalloon, final View view) {
        // show the trends
        adapter.activity.showTrendsTab();

        // cancel the balloon
        poopBalloon.dismiss();
    }

    /**
     * Goals and check flags come from questionnaire answers keyed by question id. With no answers,
     * or when the organisation name equals one particular value, every goal arc and check icon is
     * made INVISIBLE, which keeps its space. In that case the goal and flag fields keep whatever
     * values they held before.
     */
    public void applyFilters(final List<Answer> answers) {
        if (answers.size() > 0 && !AppUtils.getOrganizationName().equals("Johns Hopkins Medicine")) {

            LinkedHashMap<Integer, String> answerMap = new LinkedHashMap<>();

            // A later answer with the same qid overwrites an earlier one.
            for (Answer answer : answers) {
                answerMap.put(answer.qid, answer.answer);
            }

            // A null or empty answer 15 means no meal goal; a non-numeric one makes
            // Integer.parseInt throw NumberFormatException.
            if(answerMap.get(15)!=null && !answerMap.get(15).equals("")) {
                mealGoal = Integer.parseInt(answerMap.get(15));
            }else{
                mealGoal = 0;
            }

            // Answer 16 only switches the breath goal on; its value is three times the meal goal,
            // so 3 meals give 9 breaths. With a meal goal of 0, the breath goal stays 0 and its
            // arc stays hidden.
            if(answerMap.get(16)!=null && !answerMap.get(16).equals("")) {
                breathGoal = mealGoal * 3;
            }else{
                breathGoal = 0;
            }

            // parseBoolean is true only for "true" in any letter case; a missing answer gives
            // false.
            onBarClickIndex = Boolean.parseBoolean(answerMap.get(17));
            showPoopList    = Boolean.parseBoolean(answerMap.get(18));
            showMealViewer  = Boolean.parseBoolean(answerMap.get(19));

            mealArcContainer.setVisibility(mealGoal==0?View.GONE:View.VISIBLE);
            breathArcContainer.setVisibility(breathGoal==0?View.GONE:View.VISIBLE);
            openSymptomLog.setVisibility(onBarClickIndex?View.VISIBLE:View.GONE);
            openBreathMealMenu.setVisibility(showPoopList?View.VISIBLE:View.GONE);
            onPoopClick.setVisibility(showMealViewer?View.VISIBLE:View.GONE);

        } else {
            openSymptomLog.setVisibility(View.INVISIBLE);
            openBreathMealMenu.setVisibility(View.INVISIBLE);
            onPoopClick.setVisibility(View.INVISIBLE);
            breathArcContainer.setVisibility(View.INVISIBLE);
            mealArcContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Requires foodFilters to hold the keys -7, -9, -8 and -10, because a missing key throws
     * NullPointerException when its pair is read. Each pair's first value is the cutoff (-1
     * meaning none, drawn grey) and its second is the bar's marker position.
     */
    public void bindBars(final LinkedHashMap<Integer, Pair<Float, Float>> foodFilters) {

        inulinBar.setColorScale(
                foodFilters.get(-7).first == -1.0f ?
                        greyColorScale :
                        barColorScale);

        lactoseBar.setColorScale(
                foodFilters.get(-9).first == -1.0f ?
                        greyColorScale :
                        barColorScale);

        sorbitolBar.setColorScale(
                foodFilters.get(-8).first == -1.0f ?
                        greyColorScale :
                        barColorScale);

        fructoseBar.setColorScale(
                foodFilters.get(-10).first == -1.0f ?
                        greyColorScale :
                        barColorScale);

        inulinBar.setMarkerPosition(foodFilters.get(-7).second,0.8f);

        lactoseBar.setMarkerPosition(foodFilters.get(-9).second,0.8f);
        sorbitolBar.setMarkerPosition(foodFilters.get(-8).second,0.8f);
        fructoseBar.setMarkerPosition(foodFilters.get(-10).second,0.8f);

        // The loop picks each icon by key; keys other than the four codes are ignored.
        for (Map.Entry<Integer, Pair<Float, Float>> entry : foodFilters.entrySet()) {
            switch (entry.getKey()) {

                case -7:
                    setCheckIcon(deleteMeal, entry.getValue().first);
                    break;

                case -9:
                    setCheckIcon(ignoreDialog, entry.getValue().first);
                    break;

                case -8:
                    setCheckIcon(deleteBreath, entry.getValue().first);
                    break;

                case -10:
                    setCheckIcon(fructoseCheck, entry.getValue().first);
                    break;

            }
        }

    }

    /**
     * A cutoff of -1 gives the white tick, cutoffs up to 40 inclusive give the low tick, and
     * larger ones give the high tick: 40 gives low, 40.5 gives high.
     */
    private void setCheckIcon(final ImageView imageView, final float cutoff) {
        if (cutoff == -1.0f) {
            imageView.setImageDrawable(
                    activity.getResources().getDrawable(R.drawable.ic_tick_white));
            return;
        }

        if (cutoff <= 40.0f) {
            imageView.setImageDrawable(
                    activity.getResources().getDrawable(R.drawable.ic_tick_low));
        } else {
            imageView.setImageDrawable(
                    activity.getResources().getDrawable(R.drawable.ic_tick_high));
        }
    }

    /**
     * Fills the card from one DailyCard. On Lollipop and up it updates the check icons; below that
     * it removes the goal arcs and check icons. It then sets the timeline, arcs and notes, closes
     * any open details panel and rebuilds the chart data. It must run after bind, so that the
     * activity and the goal fields are set.
     */
    public void bindChart(final int dayStartHour,
                          final DailyCard dailyCard,
                          final ArrayList<Integer> periodStarts,
                          final ArrayList<Integer> periodOffsets,
                          boolean viewingCurrentPeriod) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateCheckIcons(dailyCard);
        } else {
            onPoopClick.setVisibility(View.GONE);
            openBreathMealMenu.setVisibility(View.GONE);
            openSymptomLog.setVisibility(View.GONE);
            mealArcContainer.setVisibility(View.GONE);
            breathArcContainer.setVisibility(View.GONE);
        }

        periodButton.setVisibility(viewingCurrentPeriod ? View.VISIBLE : View.GONE);

        symptomsTimeline.setData(dayStartHour, dailyCard.symptom_logs);

        sleepArc.setData(dailyCard.sleep_score);
        stressArc.setData(dailyCard.stress_score);

        // A new NoteAdapter and layout manager are created on every bind.
        NoteAdapter adapter = new NoteAdapter(activity);
        adapter.setNotes(dailyCard.note_logs);
        notesList.setAdapter(adapter);
        notesList.setLayoutManager(new LinearLayoutManager(activity));

        // A recycled holder must not keep a selection from the day it showed before.
        hideDetails(true);

        int mealMarkerColor = activity.getResources().getColor(R.color.daily_cards_meal_marker);
        int blueColor = activity.getResources().getColor(R.color.FM_new_blue);
        int whiteColor = activity.getResources().getColor(R.color.white);

        // setting labels
        AxisBase xAxis = breathMealChart.getXAxis();
        // The axis starts at the day's start hour counted in slots. With dayStartHour 6 the
        // minimum is 12, and (24 - 6) / 3 + 1 = 7 forced labels fall on slots 12, 18 ... 48, which
        // read 06, 09 ... 24.
        xAxis.setAxisMinimum(dayStartHour * 60 / 30.f);
        xAxis.setLabelCount((24 - dayStartHour) / 3 + 1, true);

        // add breath data
        ArrayList<Entry> yValues = new ArrayList<>();
        // Breath tests in one half-hour slot are averaged into one point. A slot is flushed when a
        // larger slot index appears, so the keys must iterate in ascending order. For example,
        // minutes 540 (raw 40), 550 (60) and 600 (20) give the points (18, 5.0) and (20, 2.0).
        if (dailyCard.f_scores.size() > 0) {
            // Starting at slot 0 lets tests before 00:30 join the first slot without a flush; the
            // count check skips the empty flush that the first later slot triggers.
            int prevMinuteIndex = 0;
            float breathScores = 0f;
            int countScores = 0;
            for (Map.Entry<Float, Pair<Long, Float>> item: dailyCard.f_scores.entrySet()) {
                int thisMinuteIndex = toMinuteIndex(item.getKey());

                if (thisMinuteIndex > prevMinuteIndex) {
                    if (countScores > 0) {
                        // A floor of 0.1 keeps a zero score visible above the axis.
                        yValues.add(new Entry(prevMinuteIndex,
                                Math.max(breathScores / countScores, 0.1f)));
                    }

                    prevMinuteIndex = thisMinuteIndex;
                    breathScores = 0f;
                    countScores = 0;
                }

                breathScores += (item.getValue().second / 10f);
                countScores++;
            }

            // Flushes the last slot, which the loop itself never closes.
            if (countScores > 0) {
                yValues.add(new Entry(prevMinuteIndex,
                        Math.max(breathScores / countScores, 0.1f)));
            }
        }
        // Breath points are drawn as circles joined by a line; highlight indicator lines are off,
        // so a selection shows only through the marker and the panel.
        LineDataSet setComp1 = new LineDataSet(yValues, "Breath");
        setComp1.setDrawCircles(true);
        setComp1.setDrawCircleHole(true);
        setComp1.setCircleHoleRadius(4f);
        setComp1.setCircleRadius(5f);
        setComp1.setCircleHoleColor(blueColor);
        setComp1.setCircleColor(whiteColor);
        setComp1.setColor(blueColor);
        setComp1.setLineWidth(2f);
        setComp1.setDrawHighlightIndicators(false);
        LineData lineData = new LineData(setComp1);
        lineData.setDrawValues(false);

        // Meals in one slot are summed. Each overall_score is scaled by 10 and capped at 10, and
        // each bar has a floor of 0.5. Scores 0.3 and 0.5 in one slot make a bar of 8, while two
        // scores of 0.8 make 16, above the axis maximum of 10.
        ArrayList<BarEntry> mealEntries = new ArrayList<>();
        if (dailyCard.food_logs.size() > 0) {
            int prevMinuteIndex = 0;
            float mealTotal = 0f;
            int countMeals = 0;
            for (Map.Entry<Float, NutritionTotals> item: dailyCard.food_logs.entrySet()) {
                int thisMinuteIndex = toMinuteIndex(item.getKey());

                if (thisMinuteIndex > prevMinuteIndex) {
                    if (countMeals > 0) {
                        mealEntries.add(new BarEntry(prevMinuteIndex,
                                Math.max(mealTotal, 0.5f)));
                    }

                    prevMinuteIndex = thisMinuteIndex;
                    mealTotal = 0f;
                    countMeals = 0;
                }

                mealTotal += Math.min(item.getValue().overall_score * 10f, 10.f);
                countMeals++;
            }

            if (countMeals > 0) {
                mealEntries.add(new BarEntry(prevMinuteIndex,
                        Math.max(mealTotal, 0.5f)));
            }
        }

        BarDataSet barDataSet = new BarDataSet(mealEntries, "Meals");
        barDataSet.setColor(mealMarkerColor);
        // The highlight colour equals the normal bar colour at full alpha, so the selected bar
        // keeps that colour when updateMarkerColor dims the set.
        barDataSet.setHighLightColor(mealMarkerColor);
        barDataSet.setHighLightAlpha(255);
        BarData barData = new BarData(barDataSet);
        // Each bar fills 0.8 of a slot's width.
        barData.setBarWidth(0.8f);
        barData.setDrawValues(false);

        /*
            Final data
         */
        CombinedData data = new CombinedData();
        // CombinedData holds the line set at index 0 and the bar set at index 1, which
        // updateMarkerColor and moveSelection rely on.
        data.setData(lineData);
        data.setData(barData);

        breathMealChart.setData(data);
        // notifyDataSetChanged recalculates ranges for the new data before the redraw.
        breathMealChart.notifyDataSetChanged();
        breathMealChart.invalidate();

        // The bowel-movement arc shows the count against a target of 1, and the numeric label
        // appears only above 1.
        onLactoseClick.setValueAndTarget(dailyCard.poop_logs_count, 1f, R.color.daily_cards_symptom_marker);

        openMealLog.setVisibility(dailyCard.poop_logs_count > 1? View.VISIBLE : View.GONE);
        openMealLog.setText(dailyCard.poop_logs_count + "");

        // remember the chart's viewport offsets once
        if (bindFoodFilters == 0f) {
            ViewPortHandler portHandler  = breathMealChart.getViewPortHandler();

            // A negative content edge has 150 dp (10 * 15) added to it, so -20 px at a density of
            // 2 becomes 280 px; a non-negative edge is kept as is. This runs only while
            // bindFoodFilters is 0, so a measured bottom of exactly 0 is measured again on the
            // next bind.
            if (portHandler.contentBottom() < 0.0f) {
                bindFoodFilters = portHandler.contentBottom() +
                        AppUtils.dpToPx(
                                activity, 10 * 15);
            } else {
                bindFoodFilters = portHandler.contentBottom();
            }

            if (portHandler.contentTop() < 0.0f) {
                bindCard = portHandler.contentTop() +
                        AppUtils.dpToPx(activity, 10 * 15);
            } else {
                bindCard = portHandler.contentTop();
            }
        }

        // period color logic
        tintPeriodUnselected();
        // Reset to unselected, then tinted when the card's offset falls in any period's range:
        // above that period's end offset and up to its start.
        for (int i = 0; i < periodStarts.size(); i++) {
            if (dayOffset > periodOffsets.get(i) && dayOffset <= periodStarts.get(i)) {
                tintPeriodSelected();
                break;
            }
        }
    }

    /**
     * Does nothing when no goal or check flag is set. The goal arcs show the day's meal and
     * breath-test counts against the goals, and the counts are stored for the goal popups. The
     * symptom check is green when any symptom is logged; the sleep and stress checks are green
     * unless their score is -1, and grey otherwise. A flag that is off leaves its icon as it was.
     */
    public void updateCheckIcons(final DailyCard dailyCard) {

        if(mealGoal >0 || breathGoal >0 || onBarClickIndex ||
                showPoopList || showMealViewer) {

            if(mealGoal > 0) {
                mealDailyArc.setValueAndTarget(
                        dailyCard.food_logs.size(), mealGoal,
                        R.color.daily_cards_meal_marker);
                mealCount = dailyCard.food_logs.size();
            }

            if(breathGoal > 0){
                breathDailyArc.setValueAndTarget(
                        dailyCard.f_scores.size(), breathGoal,
                        R.color.healthcare_primary);

                breathCount = dailyCard.f_scores.size();
            }

            if(onBarClickIndex) {
                if(dailyCard.symptom_logs.size() >0 ) {
                    openSymptomLog.setImageDrawable(
                            CustomApplication.getAppContext()
                                    .getResources().getDrawable(R.drawable.ic_tick_green));
                }else{
                    openSymptomLog.setImageDrawable(
                            activity.getResources().getDrawable(R.drawable.ic_tick_grey));
                }
            }

            if(showPoopList){
                if(dailyCard.sleep_score != -1.0f) {
                    openBreathMealMenu.setImageDrawable(
                            CustomApplication.getAppContext()
                                    .getResources().getDrawable(R.drawable.ic_tick_green));
                }else{
                    openBreathMealMenu.setImageDrawable(
                            activity.getResources().getDrawable(R.drawable.ic_tick_grey));

                }
            }

            if(showMealViewer){
                if(dailyCard.stress_score != -1.0f) {
                    onPoopClick.setImageDrawable(
                            CustomApplication.getAppContext()
                                    .getResources().getDrawable(R.drawable.ic_tick_green));
                }else{
                    onPoopClick.setImageDrawable(
                            activity.getResources().getDrawable(R.drawable.ic_tick_grey));

                }
            }
        }
    }

    /**
     * Opens the meal viewer for the meal at selectedMinute. The log, the meal and its contents are
     * read from MealDatabase for the current user, and a missing piece at any step ends the call
     * without feedback. The viewer is started with request code 1341.
     */
    private void openMealViewer() {
        DigestiveAssistantAdapter adapter = (DigestiveAssistantAdapter) getBindingAdapter();
        if (adapter == null) {
            return;
        }

        // Looked up by this card's position and selectedMinute; a minute with no meal yields null
        // and stops here.
        NutritionTotals totals =
                adapter.dailyCards.get(position).food_logs.get(selectedMinute);

        if (totals == null) {
            return;
        }

        int uid = activity.getUserId();
        MealDatabase mealDb = new MealDatabase(activity);
        MealLog mealLog = mealDb.getMealLog(totals.created_on, uid);
        if (mealLog == null) {
            return;
        }

        // The meal and its contents are looked up by the log's created_on value, not by its log time.
        Meal meal = mealDb.getMeal(mealLog.created_on, uid);
        if (meal == null) {
            return;
        }

        // The contents are put into a new ArrayList before being wrapped with the meal and its
        // log.
        MealWrapper mealWrapper = new MealWrapper(
                meal, mealLog, new ArrayList<>(mealDb.getMealContents(mealLog.created_on, uid)), true, false);

        Intent intent = new Intent(activity, ViewMealLogActivity.class);
        // The builder sets up the intent for drag-to-dismiss display before the wrapper extra is
        // added.
        DragDismissIntentBuilder transitions = new DragDismissIntentBuilder(this.activity);
        transitions.setFullscreenOnTablets(false)
                .setDrawUnderStatusBar(true)
                .setPrimaryColorResource(R.color.transparent)
                .setDragElasticity(DragDismissIntentBuilder.DragElasticity.NORMAL)
                .build(intent);

        intent.putExtra("meal_wrapper", mealWrapper);
        this.activity.startActivityForResult(intent, 1341);
        // The viewer slides up while the current screen stays in place.
        this.activity.overridePendingTransition(R.anim.slide_up,
                R.anim.intercom_composer_stay);
    }
}
