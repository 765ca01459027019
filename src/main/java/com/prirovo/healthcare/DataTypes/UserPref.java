package com.prirovo.healthcare.DataTypes;

/**
 * One answer to user preference question upqid. val is kept as text whatever the preference type.
 */
public class UserPref {
    public int upqid;
    public int uid;
    public long answered_on;
    public String val;

    public UserPref(int upqid, int uid, long answered_on, String val) {
        this.upqid = upqid;
        this.uid = uid;
        this.answered_on = answered_on;
        this.val = val;
    }
}
