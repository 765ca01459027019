package com.prirovo.healthcare.DataTypes;

/**
 * Ordering uses scheduled_on only, so two different challenges at the same time compare as 0.
 * Sorting puts the earliest first.
 */
public class ScheduledChallenge implements Comparable<ScheduledChallenge>{
    public int uid; //user id
    public long created_on; //date created
    public long scheduled_on; //date scheduled for
    public int food_id; //food id
    public String label; //title
    public float amount; //amount challenged with
    public String units; //"g", or "ml", or "units" or something
    public int notification_id;

    public ScheduledChallenge(int uid, long created_on, long scheduled_on, int food_id, String label,
                              float amount, String units, int notification_id){
        //standard constructor
        this.uid = uid;
        this.created_on = created_on;
        this.scheduled_on = scheduled_on;
        this.food_id = food_id;
        this.label = label;
        this.amount = amount;
        this.units = units;
        this.notification_id = notification_id;
    }

    public int getFood_id(){
        //effective way to get food id
        return this.food_id;
    }

    /**
     * The result keeps created_on but drops scheduled_on and notification_id.
     */
    public Challenge toChallenge(){
        //Convert to a "-Challenge"
        return new Challenge(this.uid, this.created_on, this.food_id, this.label, this.amount, this.units);
    }

    /**
     * Long.compare avoids the overflow that subtracting two long timestamps and casting to int
     * could cause.
     */
    @Override
    public int compareTo(ScheduledChallenge scheduledChallenge) {
        //For comparison, just compare the scheduled time
        return Long.compare(this.scheduled_on, scheduledChallenge.scheduled_on);
    }
}
