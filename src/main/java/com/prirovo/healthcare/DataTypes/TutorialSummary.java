/*
 * Pairs a tutorial name with an integer appear_on value, both set by the constructor.
 */
package com.prirovo.healthcare.DataTypes;

public class TutorialSummary {
    public String name;
    public int appear_on;

    public TutorialSummary(String name, int appear_on){
        this.appear_on = 0;
        this.name = name; this.appear_on = appear_on;
    }
}
