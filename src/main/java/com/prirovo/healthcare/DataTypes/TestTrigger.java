package com.prirovo.healthcare.DataTypes;

import w5.a_2;

/**
 * Several triggers can refer to one test through test_created_on. actual_trigger is stored next to
 * trigger_criteria.
 */
public class TestTrigger {
    //Test one to many Test Triggers
    @a_2
    public long test_created_on;

    @a_2
    public float actual_trigger;

    @a_2
    public float trigger_criteria;

    @a_2
    public int reading_type;

    public TestTrigger(long test_created_on, float actual_trigger, float trigger_criteria, int reading_type){
        this.test_created_on = test_created_on;
        this.actual_trigger = actual_trigger;
        this.trigger_criteria = trigger_criteria;
        this.reading_type = reading_type;
    }
}
