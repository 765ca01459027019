/*
 * Holds when a meal was consumed, logged and created, plus its photo and thumbnail references.
 * Three constructors fill either all fields but label, all seven fields, or only logged_on. equals
 * and hashCode use the same six fields and leave label out, and clone copies all seven.
 */
package com.prirovo.healthcare.DataTypes;

import com.prirovo.healthcare.AppUtils;

import com.google.gson.annotations.Expose;

public class MealLog {
    @Expose
    public int uid;
    @Expose
    public long consumed_on;
    @Expose
    public long logged_on;
    @Expose
    public long created_on;
    @Expose
    public String photo;
    @Expose
    public String thumbnail;

    public String label;

    public MealLog(int uid, long consumed_on, long logged_on, long created_on, String photo, String thumbnail) {
        this.uid = uid;
        this.consumed_on = consumed_on;
        this.logged_on = logged_on;
        this.created_on = created_on;
        this.photo = photo;
        this.thumbnail = thumbnail;
    }

    public MealLog(int uid, long consumed_on, long logged_on, long created_on, String photo, String thumbnail, String label) {
        this.uid = uid;
        this.consumed_on = consumed_on;
        this.logged_on = logged_on;
        this.created_on = created_on;
        this.photo = photo;
        this.thumbnail = thumbnail;
        this.label = label;
    }

    public MealLog(long logged_on) {
        this.logged_on = logged_on;
    }

    /**
     * Two logs with identical times and photos but different labels are equal; photo and thumbnail
     * may be null on both sides.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MealLog mealLog = (MealLog) o;

        if (uid != mealLog.uid) return false;
        if (consumed_on != mealLog.consumed_on) return false;
        if (logged_on != mealLog.logged_on) return false;
        if (created_on != mealLog.created_on) return false;
        if (photo != null ? !photo.equals(mealLog.photo) : mealLog.photo != null) return false;
        return thumbnail != null ? thumbnail.equals(mealLog.thumbnail) : mealLog.thumbnail == null;

    }

    @Override
    public int hashCode() {
        int result = uid;
        // Folds each long into an int by XOR-ing its high and low 32 bits, the same mixing
        // Long.hashCode uses.
        result = 31 * result + (int) (consumed_on ^ (consumed_on >>> 32));
        result = 31 * result + (int) (logged_on ^ (logged_on >>> 32));
        result = 31 * result + (int) (created_on ^ (created_on >>> 32));
        result = 31 * result + (photo != null ? photo.hashCode() : 0);
        result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
        return result;
    }

    @Override
    public String toString(){
        // Shows only the consumption time, formatted by AppUtils.formatDate.
        return AppUtils.formatDate(consumed_on);
    }

    @Override
    public MealLog clone() {
        return new MealLog(uid, consumed_on, logged_on, created_on, photo, thumbnail, label);
    }
}
