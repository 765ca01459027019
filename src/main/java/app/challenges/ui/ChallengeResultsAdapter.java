/*
 * Fills each RecyclerView row with one challenge result: a bar chart of breath-test values against
 * minutes since the first test, date and time labels, a fermentation description and, outside
 * clinical mode, a tinted score badge. Each bind reloads the tests and the challenge through
 * BreathTestRepository and ChallengeStore, both built from the activity, so the activity must be a
 * HostActivity. The score is recomputed from those tests and compared with 40. That comparison
 * picks the wording, the tint and whether the FODMAP link and button appear. ChartViewHolder
 * caches each inflated row's views for reuse across binds.
 */
package app.challenges.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.BreathTestRepository;
import app.data.ChallengeStore;
import app.dialogs.FodmapInfoDialog;
import app.ui2.HostActivity;
import app.ui2.SugarChartFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.R;
import com.github.mikephil.charting.charts.BarChart;

import java.util.List;
import java.util.Locale;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Utils;

public class ChallengeResultsAdapter extends RecyclerView.Adapter<ChallengeResultsAdapter.ChartViewHolder> {

    public List<ChallengeResult> results;
    public String foodName;
    /**
     * Floor for the x-axis upper bound, so the chart spans at least this far even when the tests
     * end earlier.
     */
    public int threshold;
    public androidx.appcompat.app.AppCompatActivity activity;

    /**
     * The activity is cast to HostActivity on every bind, so any other AppCompatActivity fails
     * with ClassCastException when the first row is bound.
     */
    public ChallengeResultsAdapter(List<ChallengeResult> results, String foodName, int threshold, androidx.appcompat.app.AppCompatActivity activity) {
        this.results = results;
        this.foodName = foodName;
        this.threshold = threshold;
        this.activity = activity;
    }

    /**
     * Shows the info dialog for the challenge's food_id on the adapter's activity.
     */
    private void openFodmapInfo(Challenge challenge, View v) {
        FodmapInfoDialog fodmapInfoDialog = FodmapInfoDialog.newInstance(challenge.food_id);
        AppUtils.showDialog(activity, fodmapInfoDialog);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public void onBindViewHolder(ChartViewHolder holder, int position) {
        Context context = holder.itemView.getContext();

        // setup charts
        ChallengeResult result = results.get(position);
        // Fresh repository and store objects are built on each bind; the tests found by uid and
        // creation time feed the x positions, the completion time and the score below.
        BreathTestRepository repository = new BreathTestRepository((HostActivity) activity);
        List<Test> tests = repository.getTestsByChallenge(result.uid, result.challenge_created_on);
        List<Float> times = repository.minutesSinceFirst(tests);
        // Bar heights are fetched separately by uid and creation time, not derived from the tests
        // list.
        List<Float> values = repository.getMetaValues(result.uid, result.challenge_created_on, 2);
        long endTime = repository.lastTestTime(tests);
        ChallengeStore challengeStore = new ChallengeStore((HostActivity) activity);
        // The challenge is looked up by creation time and used only for its food_id in the FODMAP
        // section.
        Challenge challenge = challengeStore.findChallenge(result.challenge_created_on);

        // Empty text keeps the chart from drawing a description label.
        Description desc = new Description();
        desc.setText("");
        Description xAxisDesc = new Description();
        xAxisDesc.setText("");
        holder.chart.setDescription(desc);

        //set up labels on top of chart
        String dayString = SugarChartFragment.formatDate(result.challenge_created_on, 1);
        // Style 1 of formatDate supplies the day label, shown upper-cased.
        holder.dayText.setText(dayString.toUpperCase());

        String dateString = SugarChartFragment.formatDate(result.challenge_created_on, 4);
        holder.dateText.setText(dateString);

        String evenDate = SugarChartFragment.formatDate(result.challenge_created_on, 2);
        // Event date and start time both use style 2, so the two fields show the same text.
        holder.eventDateText.setText(evenDate);

        String startTime = SugarChartFragment.formatDate(result.challenge_created_on, 2);
        holder.startTimeText.setText(startTime);

        // Completion time comes from the last test's time, not from the challenge.
        String completionTime = SugarChartFragment.formatDate(endTime, 3);
        holder.completionTimeText.setText(completionTime);

        holder.chart.getLegend().setTextSize(Utils.convertDpToPixel(5f));

        // setup axis labels
        int yAxisMaximum = Math.max((int) Math.ceil(AppUtils.maxOf(times)), threshold);

        // Despite its name, yAxisMaximum bounds the x axis and is the larger of the rounded-up
        // last minute and threshold. With times ending at 87.3 and threshold 75 it is 88, and the
        // axis runs from -4 to 92. With threshold 100 and times ending at 60, the axis runs to
        // 104. The 4 units on each side leave room around the first and last bars.
        XAxis xl = holder.chart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setGridColor(Color.rgb(220, 220, 220));
        xl.setTextSize(Utils.convertDpToPixel(4f));
        xl.setTextColor(Color.rgb(155, 155, 155));
        xl.setAxisMinimum(-4f);
        xl.setAxisMaximum(yAxisMaximum + 4);

        YAxis axisLeft = holder.chart.getAxisLeft();
        axisLeft.setGridColor(Color.rgb(220, 220, 220));
        axisLeft.setTextSize(Utils.convertDpToPixel(4f));
        axisLeft.setTextColor(Color.rgb(155, 155, 155));

        // The left axis is fixed to 0–10.5 whatever the values are.
        axisLeft.setAxisMinimum(0f);
        axisLeft.setAxisMaximum(10.5f);
        // The right axis draws no grid lines or labels.
        AxisBase axisRight = holder.chart.getAxisRight();
        axisRight.setDrawGridLines(false);
        axisRight.setDrawLabels(false);


        // result color logic
        final Drawable background = holder.resultLayout.getBackground();
        // The score is recomputed from the freshly loaded tests instead of taken from result.
        final ChallengeResult res = new ChallengeResult(result.uid, result.challenge_created_on, tests);
        float result_post = res.result;
        // Only scores strictly above 40 count as high, so exactly 40 gets the low wording and
        // tint.
        boolean colorLogic = result_post > 40;
        Spanned description;
        // Clinical mode shows the clinical wording and hides the score block, leaving its
        // background untouched.
        if (AppUtils.isClinicalMode()) {
            description = Html.fromHtml(context.getResources().getString(R.string.sugar_chart_description_clinical, foodName.toLowerCase()));
            holder.descriptionText.setText(description);
            holder.resultLayout.setVisibility(View.GONE);

        } else {
            int info_text;

            if (colorLogic) {
                // SRC_IN keeps the drawable's shape but replaces its colour with the tint.
                background.setColorFilter(context.getResources().getColor(R.color.high_result), PorterDuff.Mode.SRC_IN);
                info_text = R.string.sugar_chart_description_high_fermentation;
            } else {
                info_text = R.string.sugar_chart_description_low_fermentation;
                background.setColorFilter(context.getResources().getColor(R.color.daily_cards_meal_marker), PorterDuff.Mode.SRC_IN);
            }

            // Forces the tinted background to redraw.
            background.invalidateSelf();

            description = Html.fromHtml(context.getResources().getString(info_text, foodName.toLowerCase()));
            holder.descriptionText.setText(description);
            holder.descriptionText.setVisibility(View.VISIBLE);

            // Locale.ENGLISH fixes the dot as decimal separator; the score is shown divided by 10,
            // so 57 becomes "5.7".
            holder.resultsNumeratorText.setText(String.format(Locale.ENGLISH, "%.1f", result_post / 10));
        }
        // FODMAP info link
        if (colorLogic && Challenge.isFodmap(challenge.food_id)) {
            description = Html.fromHtml(context.getResources().getString(R.string.sugar_chart_high_fodmap_info_link, foodName.toLowerCase()));
            holder.fodmapInfoLink.setText(description);
            // recycled holders may have these hidden
            holder.fodmapInfoLink.setVisibility(View.VISIBLE);
            holder.moreInfoButton.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.VISIBLE);
            // Set on each high-result bind so a recycled holder opens the challenge of its current
            // row.
            holder.moreInfoButton.setOnClickListener(v -> {
                ChallengeResultsAdapter.this.openFodmapInfo(challenge, v);
            });
        } else {
            // Hidden explicitly because a recycled holder may still show them from an earlier
            // high-result row.
            holder.fodmapInfoLink.setVisibility(View.GONE);
            holder.moreInfoButton.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
        }

        // Chart data is applied last, after the axes, legend and description are configured.
        SugarChartFragment.setupBarChart(holder.chart, values, times);
    }

    @Override
    public ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = inflater.inflate(R.layout.item_in_challenge_results_detail, parent, false);
        return new ChartViewHolder(v);
    }

    /**
     * Looks up each row view once by id when the row is inflated, so later binds reuse the
     * references.
     */
    static class ChartViewHolder extends RecyclerView.ViewHolder {
        public final BarChart chart;
        public final TextView dayText;
        public final TextView dateText;
        public final TextView eventDateText;
        public final TextView startTimeText;
        public final TextView completionTimeText;
        public final TextView fodmapInfoLink;
        public final Button moreInfoButton;
        public final TextView descriptionText;
        public final TextView resultsNumeratorText;
        public final LinearLayout resultLayout;
        public final LinearLayout separator;

        public ChartViewHolder(View itemView) {
            super(itemView);
            chart = (BarChart) itemView.findViewById(R.id.chart);
            dayText = itemView.findViewById(R.id.sugar_chart_day);
            dateText = itemView.findViewById(R.id.sugar_chart_date);
            eventDateText = itemView.findViewById(R.id.et_date);
            startTimeText = itemView.findViewById(R.id.et_start_time);
            completionTimeText = itemView.findViewById(R.id.et_completion_time);
            RelativeLayout relativeLayout = (RelativeLayout) itemView.findViewById(R.id.rl_challenge_details);
            fodmapInfoLink = itemView.findViewById(R.id.sugar_chart_high_fodmap_info_link);
            moreInfoButton = itemView.findViewById(R.id.btn_sugar_chart_more_info);
            descriptionText = itemView.findViewById(R.id.chart_description);
            resultsNumeratorText = itemView.findViewById(R.id.test_results_numerator);
            resultLayout = itemView.findViewById(R.id.ll_result);
            separator = itemView.findViewById(R.id.second_last_separator);

        }
    }
}
