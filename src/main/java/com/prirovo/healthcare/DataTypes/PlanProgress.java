/*
 * Tracks progress in a plan: when it started, when it was last active, and a progress count.
 */
package com.prirovo.healthcare.DataTypes;

public class PlanProgress{
    /**
     * uid is stored as long although the constructor takes an int; active_on is read and written
     * through the Last_active_on accessors.
     */
    public long uid, started_on, active_on;
    public int progress_count;

    public PlanProgress(int uid, long started_on, long active_on, int progress_count){
        this.uid = uid;
        this.started_on = started_on;
        this.active_on = active_on;
        this.progress_count = progress_count;
    }

    public long getLast_active_on() {
        return active_on;
    }

    public void setLast_active_on(long last_active_on) {
        this.active_on = last_active_on;
    }

    public int getProgress_count() {
        return progress_count;
    }

    public void setProgress_count(int progress_count) {
        this.progress_count = progress_count;
    }
}
