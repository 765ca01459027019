/*
 * Holds one trigger reading for a test, keyed by the test's creation time. It pairs the measured
 * value with the criterion it was checked against and marks all four fields @Expose for Gson.
 */
package com.prirovo.healthcare.DataTypes;

import com.google.gson.annotations.Expose;

public class TestTrigger {
    //Test one to many Test Triggers
    @Expose
    public long test_created_on;

    @Expose
    public float actual_trigger;

    @Expose
    public float trigger_criteria;

    @Expose
    public int reading_type;

    public TestTrigger(long test_created_on, float actual_trigger, float trigger_criteria, int reading_type){
        this.test_created_on = test_created_on;
        this.actual_trigger = actual_trigger;
        this.trigger_criteria = trigger_criteria;
        this.reading_type = reading_type;
    }
}
