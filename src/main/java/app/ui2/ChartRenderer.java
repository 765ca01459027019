package app.ui2;

import android.content.Context;

import k2.h_2;

import l2.c_2;
import l2.m_2;

import n2.d_2;

public class ChartRenderer extends h_2 {

    public ChartRenderer(Context context, int animationDuration) {
        super(context, animationDuration);
    }

    @Override
    public void b(m_2 e, d_2 highlight) {

        // c_2 entries get an offset scaled by e.c(), others a fixed one.
        if(e instanceof c_2){
            d(u2.h_2.e(-1.0F), (DailyCardViewHolder.bindFoodFilters - DailyCardViewHolder.bindCard) * e.c() / 10.0F);
        }else {
            d(u2.h_2.e(-1.0F), u2.h_2.e(5.0F));
        }

        super.b(e, highlight);
    }
}
