/*
 * Shows a small pop-up card anchored at the top right of the screen, with an arc chart of progress
 * against a goal and a triangle pointer placed through padding. Its five values travel through the
 * arguments bundle and are read into fields in onCreateView. That method then positions the
 * window, clears its background and switches the icon, colour and texts between the meal and
 * breath variants.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.ArcView;
import com.prirovo.healthcare.R;

public class GoalPopUpDialog extends DialogFragment {

    /**
     * These are defaults only; all five fields are overwritten from the arguments before they are
     * used.
     */
    private int rightMargin = 0;
    private int yOffset = 0;
    private int goal = 1;
    private int progress = 0;
    private boolean isMeal = true;

    public GoalPopUpDialog() {
    }

    public GoalPopUpDialog(int rightMargin, int yOffset, int goal, int progress, boolean isMeal) {
        Bundle args = new Bundle();
        args.putInt("rightMargin", rightMargin);
        args.putInt("yOffset", yOffset);
        args.putInt("goal", goal);
        args.putInt("progress", progress);
        args.putBoolean("isMeal", isMeal);
        setArguments(args);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments, which only the five-value constructor sets; with the no-arg
        // constructor, getArguments() is null here.
        Bundle args = getArguments();
        rightMargin = args.getInt("rightMargin");
        yOffset = args.getInt("yOffset");
        goal = args.getInt("goal");
        progress = args.getInt("progress");
        isMeal = args.getBoolean("isMeal");

        View root = inflater.inflate(R.layout.dialog_goal_pop_up, container, false);

        View triangle = root.findViewById(R.id.rl_triangle);
        ArcView arcView = root.findViewById(R.id.daily_goal_pop_up_arc);
        ImageView breathIcon = root.findViewById(R.id.iv_pop_up_breath);
        ImageView mealIcon = root.findViewById(R.id.iv_pop_up_meal);
        TextView tvGoal = root.findViewById(R.id.tv_pop_up_goal);
        TextView tvProgress = root.findViewById(R.id.tv_pop_up_progress);

        Window win = getDialog().getWindow();
        // With TOP|RIGHT gravity, params.y acts as an offset down from the top edge.
        win.setGravity(Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams params = win.getAttributes();
        params.y = yOffset;
        win.setAttributes(params);

        // A transparent window background lets only the layout's own shapes, including the
        // triangle, show.
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics display = new DisplayMetrics();
        win.getWindowManager().getDefaultDisplay().getMetrics(display);
        // The right padding pushes the triangle in from the right edge by the screen width minus
        // rightMargin minus the dpToPx result, e.g. 1080 - 900 - 75 = 105 px if that call returns
        // 75.
        triangle.setPadding(0, 0, (int) (display.widthPixels - rightMargin - AppUtils.dpToPx(getContext(), 25f)), 0);

        // Meal mode draws the arc in the meal marker colour, breath mode in the primary colour.
        arcView.setValueAndTarget(progress, goal, isMeal ? R.color.daily_cards_meal_marker : R.color.healthcare_primary);

        breathIcon.setVisibility(isMeal ? View.GONE : View.VISIBLE);
        mealIcon.setVisibility(isMeal ? View.VISIBLE : View.GONE);

        // Only the meal text is formatted with the goal; the breath goal text is fixed.
        tvGoal.setText(isMeal ? String.format(getResources().getString(R.string.daily_card_pop_up_goal), goal) : getString(R.string.daily_card_pop_up_breath_goal));
        // e.g. progress 2 gives "2 " followed by the meal or breath suffix string.
        tvProgress.setText(String.valueOf(progress) + " " + (isMeal ? getResources().getString(R.string.daily_card_pop_up_goal_meal) : getResources().getString(R.string.daily_card_pop_up_goal_breath)));

        return root;
    }
}
