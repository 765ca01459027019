/*
 * Holds the objects a plan-progress row needs when clicked, so that a static method on
 * PlanProgressFragment can act on them. The fragment travels as an ordinary argument rather than
 * being the receiver.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import java.util.List;

import app.data.DigestiveAssistantAdapter;
import app.data.PlanDataStore;

/**
 * Keeps the values needed when clicked and forwards them, with the clicked view, to
 * PlanProgressFragment.dispatchTogglePause. The fields are final, so they are fixed at construction.
 */
public final class SugarResultClickListener implements View.OnClickListener {
    public final PlanProgressFragment host;
    public final StageDescriptionAdapter food;
    public final PlanDataStore reading;
    /**
     * This is a raw List, so its element type is not checked when the list is stored or forwarded.
     */
    public final List readings;
    public final DigestiveAssistantAdapter.TimelineHolder chartPage;
    public final TextView titleView;
    public final Button actionButton;
    public final AppCompatButton infoButton;

    public SugarResultClickListener(PlanProgressFragment host, StageDescriptionAdapter food, PlanDataStore reading, List readings, DigestiveAssistantAdapter.TimelineHolder chartPage, TextView titleView, Button actionButton, AppCompatButton infoButton) {
        this.host = host;
        this.food = food;
        this.reading = reading;
        this.readings = readings;
        this.chartPage = chartPage;
        this.titleView = titleView;
        this.actionButton = actionButton;
        this.infoButton = infoButton;
    }

    @Override
    public final void onClick(View v) {
        // Each click repeats this call with the stored references and only a different view v, so
        // any change must come from the handler or the objects themselves.
        PlanProgressFragment.dispatchTogglePause(this.host, food, this.reading, this.readings, this.chartPage, this.titleView, this.actionButton, this.infoButton, v);
    }
}
