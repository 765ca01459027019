/*
 * Holds a user id, creation and scheduled times, and the is_final and is_uploaded flags, all
 * public and set together by the constructor.
 */
package com.prirovo.healthcare.DataTypes;

public class DiscoveryDayEmail {

    public int user_id;
    public long created_on;
    public long scheduled_on;
    public boolean is_final;
    public boolean is_uploaded;

    public DiscoveryDayEmail(int uid, long created_on, long scheduled_on, boolean is_final,
                             boolean is_uploaded) {
        this.user_id = uid;
        this.created_on = created_on;
        this.scheduled_on = scheduled_on;
        this.is_final = is_final;
        this.is_uploaded = is_uploaded;
    }

}
