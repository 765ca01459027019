/*
 * Records a plan's start time, when its state last changed, and whether it is paused or completed,
 * for a uid.
 */
package com.prirovo.healthcare.DataTypes;

public class PlanState {


    public long uid, started_on, state_changed_on;

    public boolean is_paused, is_completed;

    public PlanState(int uid, long started_on, long state_changed_on, boolean is_paused, boolean is_completed){
        this.uid = uid;
        this.started_on = started_on;
        this.state_changed_on = state_changed_on;
        this.is_paused = is_paused;
        this.is_completed = is_completed;
    }
}
