// Stand-in for pchmn's ChipView (MaterialChipsInput, not served here): a rounded chip with a label and an optional
// delete icon. Chip clicks come from the label and delete clicks from the icon (label -> content -> chip and
// icon -> icon frame -> content -> chip).
package com.pchmn.materialchips;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChipView extends RelativeLayout {
    private final LinearLayout content;
    private final TextView label;
    private final FrameLayout deleteFrame;
    private final TextView deleteIcon;
    private final GradientDrawable background = new GradientDrawable();

    public ChipView(Context context) {
        this(context, null);
    }

    public ChipView(Context context, AttributeSet attrs) {
        // The attributes reach only the RelativeLayout, so chip settings given in layout XML are
        // not applied; the library's ChipView reads its label, deletable and color attributes.
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        background.setCornerRadius(16 * density);
        background.setColor(0xFFE0E0E0);
        content.setBackground(background);
        label = new TextView(context);
        label.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        content.addView(label);
        deleteFrame = new FrameLayout(context);
        deleteIcon = new TextView(context);
        deleteIcon.setText("\u2715");
        deleteIcon.setPadding(0, 0, (int) (8 * density), 0);
        deleteFrame.addView(deleteIcon);
        deleteFrame.setVisibility(GONE);
        content.addView(deleteFrame);
        addView(content);
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public String getLabel() {
        return label.getText().toString();
    }

    public void setLabelColor(int color) {
        label.setTextColor(color);
    }

    public void setChipBackgroundColor(int color) {
        background.setColor(color);
    }

    public void setDeletable(boolean deletable) {
        deleteFrame.setVisibility(deletable ? VISIBLE : GONE);
    }

    public void setDeleteIconColor(int color) {
        deleteIcon.setTextColor(color);
    }

    public void setOnDeleteClicked(View.OnClickListener listener) {
        deleteIcon.setOnClickListener(listener);
    }

    public void setOnChipClicked(View.OnClickListener listener) {
        label.setOnClickListener(listener);
    }
}
