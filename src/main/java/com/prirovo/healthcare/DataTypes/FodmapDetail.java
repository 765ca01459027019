/*
 * Holds a percentage, a gram amount and two int ids, bar_res_id and tv_res_id, all set once by the
 * constructor.
 */
package com.prirovo.healthcare.DataTypes;

public class FodmapDetail {
    public float percentage;
    public float grams;
    public int bar_res_id;
    public int tv_res_id;

    public FodmapDetail(float percent, float g, int bar_id, int tv_id) {
        percentage = percent;
        grams = g;
        bar_res_id = bar_id;
        tv_res_id = tv_id;
    }

}
