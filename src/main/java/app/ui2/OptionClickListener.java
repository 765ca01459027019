/*
 * Holds a fixed set of rating buttons, progress bars, a chart builder and an item id for one item.
 * On every click it forwards all of them unchanged, plus the clicked view, to
 * WeeklyReportFragment.ReportSectionFragment.applySymptomFilter, which does all the work. Every
 * field is final and set once in the constructor, so one listener always acts on the same views.
 */
package app.ui2;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import app.chart.ChartBuilder;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Captures the option buttons, progress bars and selection so that each click forwards them, with
 * the clicked view, to applySymptomFilter.
 */
public final class OptionClickListener implements View.OnClickListener {
    public final RadioButton noneOption;
    public final RadioButton tinyOption;
    public final RadioButton moderateOption;
    public final RadioButton severeOption;
    /**
     * The raw AtomicReference is kept by reference, so a value set through it during one click is
     * what later clicks see, including clicks on other listeners built with the same reference.
     */
    public final AtomicReference selection;
    public final ChartBuilder repository;
    public final long itemId;
    public final RadioButton toleranceOption;
    public final ProgressBar tinyProgressBar;
    public final ProgressBar tolProgressBar;
    public final ProgressBar noneProgressBar;
    public final ProgressBar moderateProgressBar;
    public final ProgressBar severeProgressBar;
    public final ProgressBar intolProgressBar;
    public final ProgressBar naProgressBar;

    /**
     * The progress bar parameters come in a different order from the field declarations: none
     * comes first, then tiny, then tol. Callers must follow this parameter order, and onClick
     * passes the bars on in the same order.
     */
    public OptionClickListener(RadioButton noneOption, RadioButton tinyOption,
                               RadioButton moderateOption, RadioButton severeOption,
                               AtomicReference selection, ChartBuilder repository, long itemId,
                               RadioButton toleranceOption,
                               ProgressBar noneProgressBar,
                               ProgressBar tinyProgressBar, ProgressBar tolProgressBar,
                               ProgressBar moderateProgressBar, ProgressBar severeProgressBar,
                               ProgressBar intolProgressBar, ProgressBar naProgressBar) {
        this.noneOption = noneOption;
        this.tinyOption = tinyOption;
        this.moderateOption = moderateOption;
        this.severeOption = severeOption;
        this.selection = selection;
        this.repository = repository;
        this.itemId = itemId;
        this.toleranceOption = toleranceOption;
        this.noneProgressBar = noneProgressBar;
        this.tinyProgressBar = tinyProgressBar;
        this.tolProgressBar = tolProgressBar;
        this.moderateProgressBar = moderateProgressBar;
        this.severeProgressBar = severeProgressBar;
        this.intolProgressBar = intolProgressBar;
        this.naProgressBar = naProgressBar;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view goes last; every other argument is a value captured at construction, so
        // nothing here depends on which option was pressed.
        WeeklyReportFragment.ReportSectionFragment.applySymptomFilter(this.noneOption, this.tinyOption,
                this.moderateOption, this.severeOption, this.selection, this.repository, this.itemId,
                this.toleranceOption, this.noneProgressBar, this.tinyProgressBar, this.tolProgressBar,
                this.moderateProgressBar, this.severeProgressBar, this.intolProgressBar,
                this.naProgressBar, view);
    }
}
