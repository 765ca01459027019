/*
 * Turns a meal's contents into labelled ChipViews and wraps them, flow style, into RelativeLayout
 * rows added to a LinearLayout container. populateChips must run first: it builds each chip,
 * measures it and stores "measuredWidth/contentId" in its tag. refresh then clears the container
 * and posts layoutChips, which reads the container width and starts a new row whenever the next
 * chip would not fit. In FULL mode an add button ends the first row that runs out of room, or the
 * last row. Chip clicks and deletes read the content id back from the tag and report it to
 * ChipActionListener.
 */
package com.prirovo.healthcare.Utils;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.MealWrapper;
import com.prirovo.healthcare.DataTypes.Units;
import com.prirovo.healthcare.R;
import com.pchmn.materialchips.ChipView;

import java.util.LinkedList;
import java.util.List;

import app.ui2.HostActivity;

import app.data.FoodSearchAdapter;

import app.util.KeyboardUtils;

public class ChipFlowBuilder {

    public interface ChipActionListener {
        void onChipDelete(long id);
        void onChipSelect(long id);
        void onChipModify(long id);
        void onAddRequested();
    }

    public enum ChipMode {
        NONE,
        FULL,
        MODIFY_QUANTITY
    }

    private Integer fullWidth;
    private RelativeLayout currentRow;
    /**
     * Both start at 0. layoutChips sets them to the container width minus 30, and createRow resets
     * remainingWidth to fullWidth for each new row.
     */
    private Integer remainingWidth = fullWidth = 0;
    private List<ChipView> chips;
    private LinearLayout container;
    private Activity activity;
    private MealWrapper mealWrapper;
    private ChipActionListener listener;
    private EditText editText;
    private ChipMode mode;
    /**
     * True from the start of layoutChips until createRow first flushes a row, so it marks that
     * chips are still going into the first row.
     */
    private boolean rowPending;


    public ChipFlowBuilder(LinearLayout container, Activity activity, MealWrapper mealWrapper, ChipActionListener listener, ChipMode mode) {
        this.container = container;
        this.activity = activity;
        this.mealWrapper = mealWrapper;
        this.listener = listener;
        this.rowPending = false;
        this.mode = mode;
    }

    private void addAddButton(int w) {
        ImageView addButton = new ImageView(activity);
        addButton.setImageResource(R.drawable.ic_add_circle);
        // The button is a 30 dp square with a 20 px right margin, which is why layoutChips
        // reserves 30 dp plus 20 for it.
        float f = AppUtils.dpToPx(30, activity.getResources());
        int dim = (int) f;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dim, dim);
        lp.rightMargin = 20;
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        remainingWidth -= w;

        addButton.setLayoutParams(lp);
        addButton.setOnClickListener(view -> {
            onAddClicked(view);
        });

        // With no chips placed yet, a row is made here so the button still has a parent.
        if (currentRow == null) {
            currentRow = createRow();
        }

        currentRow.addView(addButton);
        // Starting a new row flushes the button's row into the container, so the add button is
        // always the last view in its row.
        currentRow = createRow();
    }

    private RelativeLayout createRow() {
        // Only an existing row is flushed; when currentRow is null this just makes the first row.
        if (currentRow != null) {
            container.addView(currentRow);
            rowPending = false;
        }
        remainingWidth = fullWidth;
        RelativeLayout res = new RelativeLayout(activity);
        res.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return res;
    }

    private void onAddClicked(View view) {
        listener.onAddRequested();
    }


    private void layoutChips() {
        remainingWidth = fullWidth = container.getWidth() - 30;
        rowPending = true;
        boolean addButtonAdded = false;
        // Example: at a density of 2, 30 dp is 60 px, so addButtonWidth is 80.
        int addButtonWidth = ((int) AppUtils.dpToPx(30, activity.getResources())) + 20;
        // i hands out view ids starting at 1, and j counts the chips already placed in the current
        // row.
        int i = 1, j = 0;

        for (ChipView chip : chips) {
            // After this increment i is one past this chip's id, so the previous chip's id is i -
            // 2, the value used for RIGHT_OF.
            chip.setId(i++);
            // tag holds "measuredWidth/contentId"
            int w = Integer.parseInt(((String) chip.getTag()).split("/")[0]);

            if (currentRow == null) {
                currentRow = createRow();
            } else {
                // In FULL mode the first row breaks early to leave room for the add button.
                // Example: with a container width of 1000, fullWidth is 970; two 300 px chips
                // leave 970 - 310 - 310 = 350. A third 300 px chip needs 300 + 80 + 30 = 410, so
                // the button closes row one and the chip starts row two. Outside FULL mode, 350 is
                // at least 310, so the chip would still fit.
                if (rowPending && mode == ChipMode.FULL && remainingWidth < w + addButtonWidth + 30) {
                    addAddButton(addButtonWidth);
                    addButtonAdded = true;
                    j = 0;
                } else if (remainingWidth < w + 10) {
                    currentRow = createRow();
                    j = 0;
                }
            }

            remainingWidth -= w;
            remainingWidth -= 10;

            // The first chip of a row is pinned to the start. Later chips sit right of the
            // previous id, which is always in the same row because j is reset whenever a row
            // begins.
            if (j == 0) {
                // The cast relies on the RelativeLayout.LayoutParams that populateChips gave each
                // chip.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chip.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_START);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chip.getLayoutParams();
                lp.addRule(RelativeLayout.RIGHT_OF, i - 2);
            }
            j++;

            currentRow.addView(chip);
        }

        // If no early break happened, the button goes on the last row. addAddButton then leaves a
        // fresh empty row as currentRow, and the final addView appends that row.
        if (mode == ChipMode.FULL && !addButtonAdded) {
            addAddButton(addButtonWidth);
        }

        if (currentRow != null) {
            container.addView(currentRow);
        }
    }

    private void onChipDeleteClicked(View view) {
        try {
            // The delete view sits three parents below its ChipView. Any failure in the cast or
            // the tag parse is only printed, and then the listener is not called.
            ChipView parent = ((ChipView) view.getParent().getParent().getParent());
            String tag = (String) parent.getTag();
            // The tag is "measuredWidth/contentId", so index 1 is the MealContent id.
            long meal_id = Long.parseLong(tag.split("/")[1]);
            listener.onChipDelete(meal_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onChipClicked(View view) {
        // FULL and MODIFY_QUANTITY report onChipModify, and NONE reports onChipSelect. The NONE
        // branch does nothing when there is no listener.
        if (mode == ChipMode.FULL || mode == ChipMode.MODIFY_QUANTITY) {
            try {
                // Hiding the keyboard can fail without stopping the callback, because the
                // exception is printed and the code goes on.
                if (editText != null) {
                    KeyboardUtils.hideKeyboard(CustomApplication.getAppContext(), editText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The chip body is two parents below the ChipView, one fewer than the delete icon.
            // This parse is outside any try, so a bad tag throws to the caller.
            ChipView parent = ((ChipView) view.getParent().getParent());
            String tag = (String) parent.getTag();
            long meal_id = Long.parseLong(tag.split("/")[1]);
            listener.onChipModify(meal_id);
        } else if (mode == ChipMode.NONE) {
            if (listener != null) {
                ChipView parent = ((ChipView) view.getParent().getParent());
                String tag = (String) parent.getTag();
                long meal_id = Long.parseLong(tag.split("/")[1]);
                listener.onChipSelect(meal_id);
            }
        }
    }

    public void refresh() {
        container.removeAllViews();
        // Posting defers layoutChips to a later pass of the UI thread's message queue, after the
        // container has been measured, so getWidth() is no longer 0.
        container.post(() -> layoutChips());
    }

    public void populateChips() {
        // Resetting currentRow lets layoutChips start with a new first row, and chips is rebuilt
        // from mealWrapper.
        currentRow = null;
        chips = new LinkedList<>();

        FoodSearchAdapter fsa = new FoodSearchAdapter((HostActivity) activity, false);

        Display display = activity.getWindowManager().getDefaultDisplay();

        for (MealContent mc : mealWrapper.getMealContents()) {
            ChipView chip = new ChipView(activity);

            String suggestion_label = mc.getSuggestionLabel();
            String natural_unit = "";
            // A unit id of 1 with a food id above 0 uses the food's natural-unit label, or "" when
            // the food is missing or has none. Any other case looks the unit up in Units.LABEL.
            if (mc.units_id == 1) {
                if (mc.fid > 0) {
                    Food f = fsa.getFood(mc.fid);
                    if (f != null && f.hasNaturalUnit()) {
                        natural_unit = f.nu_label;
                    }
                } else {
                    natural_unit = Units.LABEL.get(mc.units_id);
                }
            }
            else {
                natural_unit = Units.LABEL.get(mc.units_id);
            }

            // (int) truncates toward zero, so the difference is 0 only for whole amounts. For
            // example, 2.0 prints as "Rice (2 cup)" and 1.5 as "Rice (1.5 cup)". String.format
            // uses the default locale, so the decimal separator can be a comma.
            boolean isInt = (((int) mc.amount) - mc.amount) == 0;

            String label = isInt?
                    suggestion_label + " (" + String.format("%.0f", mc.amount) + " " + natural_unit  + ")":
                    suggestion_label + " (" + String.format("%.1f", mc.amount) + " " + natural_unit + ")";

            chip.setLabel(label);

            chip.setChipBackgroundColor(activity.getResources().getColor(R.color.healthcare_primary));
            chip.setPadding(10, 10, 0, 10);
            chip.setLabelColor(activity.getResources().getColor(android.R.color.white));

            if (mode == ChipMode.FULL) {
                chip.setDeletable(true);
                chip.setDeleteIconColor(activity.getResources().getColor(android.R.color.white));
                chip.setOnDeleteClicked((view) ->  onChipDeleteClicked(view));
            }

            chip.setOnChipClicked((view) ->  onChipClicked(view));
            chip.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Plain pixel counts give MeasureSpecs whose mode bits are UNSPECIFIED, so the
            // measured width is the chip's natural width.
            chip.measure(display.getWidth(), display.getHeight());
            // layoutChips reads the width part back to wrap rows, and the click handlers read the
            // id part.
            chip.setTag(chip.getMeasuredWidth()+"/"+mc.getId());

            chips.add(chip);
        }
    }
}
