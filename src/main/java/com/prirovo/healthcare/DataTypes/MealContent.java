/*
 * Represents one food entry, either inside a logged meal or as a suggestion, and implements
 * SuggestionItem so it can be listed next to whole meals. A food is either built-in, identified by
 * fid, or custom, identified by custom_food_created_on; getId and getSuggestionSubLabel tell the
 * two apart from those fields. The constructors fill different subsets of fields, and the copy
 * constructor duplicates every field. The Parcel constructor and writeToParcel carry every field
 * in one fixed order. equals and hashCode look at the food, its meal, the amount and the unit, not
 * at labels or counters.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.SuggestionItem;

import com.google.gson.annotations.Expose;

public class MealContent implements SuggestionItem, Parcelable {
    @Expose
    public int uid;
    @Expose
    public long meal_created_on;

    @Expose
    public long custom_food_created_on;

    @Expose
    public int fid;
    @Expose
    public float amount;
    @Expose
    public int units_id;
    /**
     * Starts at 2; among the constructors, only the two taking a display argument, the copy
     * constructor and the Parcel constructor change it.
     */
    public int display = 2;

    public String label;
    public String sub_label;
    public float default_quantity;
    public int default_units_id;

    /**
     * Stays 0 unless the eight-argument constructor, the copy constructor or the Parcel
     * constructor sets it.
     */
    public int times_logged = 0;

    public long ean;

    @Override
    public long getId() {
        // custom foods are identified by their creation time, built-in foods by fid
        long id = custom_food_created_on > 0 ? custom_food_created_on : fid;
        return id;
    }

    public long getMeal_created_on() {
        return meal_created_on;
    }

    @Override
    public int getTimesLogged() {
        return times_logged;
    }

    @Override
    public String getSuggestionLabel() {
        return label;
    }

    @Override
    public String getSuggestionSubLabel() {
        // A zero fid is treated as a custom food: sub_label "brand" gives "custom ,brand", while a
        // null or empty sub_label gives just "custom".
        if (fid == 0) {
            return sub_label != null && !sub_label.isEmpty() ? "custom ," + sub_label : "custom";
        } else {
            return sub_label;
        }
    }

    public float getAmount() {
        return amount;
    }

    public MealContent(int uid, long meal_created_on, int fid, float amount, int units_id) {
        this.uid = uid;
        this.meal_created_on = meal_created_on;
        this.fid = fid;
        this.amount = amount;
        this.units_id = units_id;
    }

    public MealContent(int uid, long meal_created_on, int fid, String label, String sub_label, float amount, int units_id) {
        this.uid = uid;
        this.meal_created_on = meal_created_on;
        this.fid = fid;
        this.label = label;
        this.sub_label = sub_label;
        this.amount = amount;
        this.units_id = units_id;
    }

    public MealContent(int uid, long meal_created_on, long custom_food_created_on, float amount, int units_id) {
        this.uid = uid;
        this.meal_created_on = meal_created_on;
        this.custom_food_created_on = custom_food_created_on;
        this.amount = amount;
        this.units_id = units_id;
    }

    /**
     * Builds a custom-food suggestion whose amount and units_id start from the defaults, so
     * default_quantity 150 in unit 3 gives amount 150 in unit 3; uid and meal_created_on stay 0.
     */
    public MealContent(long custom_food_created_on, String label, String sub_label, float default_quantity, int default_units_id) {
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
        this.sub_label = sub_label;
        this.default_quantity = default_quantity;
        this.default_units_id = default_units_id;
        this.amount = default_quantity;
        this.units_id = default_units_id;
    }

    /**
     * isCustom decides which id field receives the first argument: true stores it as
     * custom_food_created_on, false narrows it to int and stores it as fid. For example, 42 with
     * isCustom false gives fid 42 and getId 42. The narrowing keeps only the low 32 bits.
     */
    public MealContent(long custom_food_created_on, String label, String sub_label, float default_quantity, int default_units_id, boolean isCustom, int display) {
        if (isCustom) {
            this.custom_food_created_on = custom_food_created_on;
        } else {
            this.fid = (int) custom_food_created_on;
        }
        this.label = label;
        this.sub_label = sub_label;
        this.default_quantity = default_quantity;
        this.default_units_id = default_units_id;
        this.amount = default_quantity;
        this.units_id = default_units_id;
        this.display = display;
    }

    /**
     * Same as the seven-argument constructor, plus the count that getTimesLogged reports.
     */
    public MealContent(long custom_food_created_on, String label, String sub_label, float default_quantity, int default_units_id, boolean isCustom, int display, int times_logged) {
        if (isCustom) {
            this.custom_food_created_on = custom_food_created_on;
        } else {
            this.fid = (int) custom_food_created_on;
        }
        this.label = label;
        this.sub_label = sub_label;
        this.default_quantity = default_quantity;
        this.default_units_id = default_units_id;
        this.amount = default_quantity;
        this.units_id = default_units_id;
        this.display = display;
        this.times_logged = times_logged;
    }

    /**
     * Like the five-argument custom-food constructor, but also stores ean.
     */
    public MealContent(long custom_food_created_on, String label, String sub_label, float default_quantity, int default_units_id, long ean) {
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
        this.sub_label = sub_label;
        this.default_quantity = default_quantity;
        this.default_units_id = default_units_id;
        this.amount = default_quantity;
        this.units_id = default_units_id;
        this.ean = ean;
    }

    /**
     * Copies every field one by one, so the amount or ids of the copy can change without touching
     * the source; MealWrapper.clone relies on this.
     */
    public MealContent(MealContent content){
        this.uid = content.uid;
        this.meal_created_on = content.meal_created_on;
        this.fid = content.fid;
        this.label = content.label;
        this.sub_label = content.sub_label;
        this.amount = content.amount;
        this.units_id = content.units_id;
        this.custom_food_created_on = content.custom_food_created_on;
        this.default_quantity = content.default_quantity;
        this.default_units_id = content.default_units_id;
        this.ean = content.ean;
        this.display = content.display;
        this.times_logged = content.times_logged;
    }

    @Override
    public boolean equals(Object obj){
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MealContent)) {
            return false;
        }
        MealContent content = (MealContent) obj;
        // Amount is compared with exact float equality; uid, labels, defaults, ean, display and
        // times_logged are ignored, so two entries for the same food, meal, amount and unit are
        // equal even if their labels differ.
        return content.fid == this.fid && content.custom_food_created_on == this.custom_food_created_on && content.meal_created_on == this.meal_created_on && content.amount == this.amount && content.units_id == this.units_id;
    }

    /**
     * Uses four of the fields that equals compares, so equal objects hash alike. (int) amount
     * truncates, so 1.2 and 1.9 both give 1. meal_created_on % 9999 keeps only the remainder and
     * is negative for negative times.
     */
    @Override
    public int hashCode() {
        int result = 7;
        result = 13 * result + fid * 11;
        result = 13 * result + (int) amount * 3;
        result = 13 * result + units_id;
        result = 13 * result + (int) (meal_created_on % 9999);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelling part
    protected MealContent(Parcel in) {
        uid = in.readInt();
        meal_created_on = in.readLong();
        custom_food_created_on = in.readLong();
        fid = in.readInt();
        amount = in.readFloat();
        units_id = in.readInt();
        label = in.readString();
        sub_label = in.readString();
        default_quantity = in.readFloat();
        default_units_id = in.readInt();
        ean = in.readLong();
        display = in.readInt();
        times_logged = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeLong(meal_created_on);
        dest.writeLong(custom_food_created_on);
        dest.writeInt(fid);
        dest.writeFloat(amount);
        dest.writeInt(units_id);
        dest.writeString(label);
        dest.writeString(sub_label);
        dest.writeFloat(default_quantity);
        dest.writeInt(default_units_id);
        dest.writeLong(ean);
        dest.writeInt(display);
        dest.writeInt(times_logged);
    }

    /**
     * Lets Android rebuild instances from a Parcel, for example when MealContent items travel
     * inside a MealWrapper's contents list.
     */
    public static final Creator<MealContent> CREATOR = new Creator<MealContent>() {
        @Override
        public MealContent createFromParcel(Parcel in) {
            return new MealContent(in);
        }

        @Override
        public MealContent[] newArray(int size) {
            return new MealContent[size];
        }
    };

    @Override
    public boolean getIsMeal() {
        // Marks this item as a single food rather than a whole meal; MealWrapper returns true
        // here.
        return false;
    }
}
