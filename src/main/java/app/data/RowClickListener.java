package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui2.DailyCardViewHolder;

/**
 * Holds one card's views and state from when it was created and forwards each click to
 * DigestiveAssistantAdapter.callSetupMealPrompt. position and both heights are fixed here, so a rebound
 * row needs a new listener.
 */
public final class RowClickListener implements View.OnClickListener {
    public final DigestiveAssistantAdapter adapter;
    public final DailyCardViewHolder holder;
    public final FrameLayout frame;
    public final Context context;
    public final int position;
    public final int collapsedHeight;
    public final int expandedHeight;
    public final FrameLayout detailFrame;
    public final TextView titleView;
    public final ImageView iconView;
    public final TextView labelView;
    public final SharedPreferences prefs;
    public final LinearLayout detailLayout;

    public RowClickListener(DigestiveAssistantAdapter adapter, DailyCardViewHolder holder, FrameLayout frame, Context context, int position, int collapsedHeight, int expandedHeight, FrameLayout detailFrame, TextView titleView, ImageView iconView, TextView labelView, SharedPreferences prefs, LinearLayout detailLayout) {
        this.adapter = adapter;
        this.holder = holder;
        this.frame = frame;
        this.context = context;
        this.position = position;
        this.collapsedHeight = collapsedHeight;
        this.expandedHeight = expandedHeight;
        this.detailFrame = detailFrame;
        this.titleView = titleView;
        this.iconView = iconView;
        this.labelView = labelView;
        this.prefs = prefs;
        this.detailLayout = detailLayout;
    }

    @Override
    public final void onClick(View view) {
        // The argument order must match callSetupMealPrompt, with the clicked view last.
        DigestiveAssistantAdapter.callSetupMealPrompt(this.adapter, this.holder, this.frame, this.context, this.position, this.collapsedHeight, this.expandedHeight, this.detailFrame, this.titleView, this.iconView, this.labelView, this.prefs, this.detailLayout, view);
    }
}
