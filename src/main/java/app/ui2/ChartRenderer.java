/*
 * Positions a chart marker view next to the highlighted entry, choosing its offset by entry type
 * before the base class refreshes the marker's content.
 */
package app.ui2;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;



public class ChartRenderer extends MarkerView {

    /**
     * The int is handed to MarkerView's constructor, which takes it as the layout resource to
     * inflate.
     */
    public ChartRenderer(Context context, int animationDuration) {
        super(context, animationDuration);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // BarEntry entries get an offset scaled by e.getY(), others a fixed one.
        if(e instanceof BarEntry){
            // The horizontal offset is -1dp in pixels. The vertical offset grows with the bar's
            // value: with y = 20, it is twice the difference of the two static fields.
            setOffset(Utils.convertDpToPixel(-1.0F), (DailyCardViewHolder.bindFoodFilters - DailyCardViewHolder.bindCard) * e.getY() / 10.0F);
        }else {
            setOffset(Utils.convertDpToPixel(-1.0F), Utils.convertDpToPixel(5.0F));
        }

        // The offset is set first, so it is in place when the base refresh runs.
        super.refreshContent(e, highlight);
    }
}
