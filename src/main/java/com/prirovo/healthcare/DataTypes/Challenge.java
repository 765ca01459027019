/*
 * Describes a food challenge and maps the negative ids of built-in challenges to their display
 * text. getFodmapTitle returns resolved text and getFodmapSubtitle returns a string resource id;
 * both recognise glucose and lactulose only when AppUtils.supportsExtendedChallenges() is true.
 * isFodmap and isCustom classify an id, and toScheduledChallenge copies the challenge into a
 * ScheduledChallenge with a start date and day count. The object travels as a Parcelable by
 * packing every field into one string array.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.R;

public class Challenge implements Parcelable {
    /**
     * Built-in challenge ids run from -6 down to -12; the switches below compare food_id against
     * these exact values.
     */
    public static final int CUSTOM_FOOD_ID = -6;
    public static final int INULIN_FOOD_ID = -7;
    public static final int SORBITOL_FOOD_ID = -8;
    public static final int LACTOSE_FOOD_ID = -9;
    public static final int FRUCTOSE_FOOD_ID = -10;
    public static final int GLUCOSE_FOOD_ID = -11;
    public static final int LACTULOSE_FOOD_ID = -12;

    public int uid;
    public long challenge_created_on;
    public int food_id;
    public String label;
    public float amount;
    public String units;

    public Challenge(int uid, long challenge_created_on, int food_id, String label, float amount, String units){
        this.uid = uid;
        this.challenge_created_on = challenge_created_on;
        this.food_id = food_id;
        this.label = label;
        this.amount = amount;
        this.units = units;
    }

    /**
     * Looks up localized text through the application context. With extended challenges off,
     * GLUCOSE_FOOD_ID and LACTULOSE_FOOD_ID fall to the default and, like any unknown id, yield
     * the literal text "No match found" rather than a resource string; e.g. getFodmapTitle(-11)
     * gives the glucose name only when extended support is on.
     */
    public static String getFodmapTitle(int challengeId){
        // Glucose and lactulose challenges are only offered in the extended set.
        if(AppUtils.supportsExtendedChallenges()){
            switch (challengeId){
                case FRUCTOSE_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.fructose);
                case LACTOSE_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.lactose);
                case SORBITOL_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.sorbitol);
                case INULIN_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.inulin);
                case CUSTOM_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.custom_challenge);
                case GLUCOSE_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.glucose);
                case LACTULOSE_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.lactulose);
                default:
                    return "No match found";
            }
        } else {
            switch (challengeId){
                case FRUCTOSE_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.fructose);
                case LACTOSE_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.lactose);
                case SORBITOL_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.sorbitol);
                case INULIN_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.inulin);
                case CUSTOM_FOOD_ID:
                    return CustomApplication.getAppContext().getString(R.string.custom_challenge);
                default:
                    return "No match found";
            }
        }
    }

    /**
     * Returns a string resource id rather than text, so callers must resolve it. 0 comes back for
     * any id without a subtitle, including glucose and lactulose when extended challenges are off,
     * and 0 is not a valid resource id.
     */
    public static int getFodmapSubtitle(int challengeId){
        if(AppUtils.supportsExtendedChallenges()){
            switch (challengeId){
                case FRUCTOSE_FOOD_ID:
                    return R.string.choose_fodmap_fructose_subtitle;
                case LACTOSE_FOOD_ID:
                    return R.string.choose_fodmap_lactose_subtitle;
                case SORBITOL_FOOD_ID:
                    return R.string.choose_fodmap_sorbitol_subtitle;
                case INULIN_FOOD_ID:
                    return R.string.choose_fodmap_inulin_subtitle;
                case CUSTOM_FOOD_ID:
                    return R.string.custom_challenge_subtitle;
                case GLUCOSE_FOOD_ID:
                    return R.string.choose_fodmap_glucose_subtitle;
                case LACTULOSE_FOOD_ID:
                    return R.string.choose_fodmap_lactulose_subtitle;
                default:
                    return 0;
            }
        } else {
            switch (challengeId){
                case FRUCTOSE_FOOD_ID:
                    return R.string.choose_fodmap_fructose_subtitle;
                case LACTOSE_FOOD_ID:
                    return R.string.choose_fodmap_lactose_subtitle;
                case SORBITOL_FOOD_ID:
                    return R.string.choose_fodmap_sorbitol_subtitle;
                case INULIN_FOOD_ID:
                    return R.string.choose_fodmap_inulin_subtitle;
                case CUSTOM_FOOD_ID:
                    return R.string.custom_challenge_subtitle;
                default:
                    return 0;
            }
        }
    }

    /**
     * True only for fructose, lactose, sorbitol and inulin; the custom, glucose and lactulose ids
     * and every unrecognised id give false. The result does not depend on the extended-challenge
     * setting.
     */
    public static Boolean isFodmap(int challengeId){
        switch (challengeId){
            case FRUCTOSE_FOOD_ID:
                return Boolean.TRUE;
            case LACTOSE_FOOD_ID:
                return Boolean.TRUE;
            case SORBITOL_FOOD_ID:
                return Boolean.TRUE;
            case INULIN_FOOD_ID:
                return Boolean.TRUE;
            case CUSTOM_FOOD_ID:
                return Boolean.FALSE;
            case GLUCOSE_FOOD_ID:
                return Boolean.FALSE;
            case LACTULOSE_FOOD_ID:
                return Boolean.FALSE;
            default:
                return Boolean.FALSE;
        }
    }

    /**
     * Plain negation of isFodmap, so a glucose, lactulose or unrecognised food_id counts as custom
     * too; e.g. food_id -11 gives true.
     */
    public Boolean isCustom(){
        return !isFodmap(this.food_id);
    }


    /**
     * Copies uid, creation time, food id, label, amount and units; only start_date and day_count
     * are new.
     */
    public ScheduledChallenge toScheduledChallenge(long start_date, int day_count){
        return new ScheduledChallenge(
                this.uid,
                this.challenge_created_on,
                start_date,
                this.food_id,
                this.label,
                this.amount,
                this.units,
                day_count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field, numbers included, becomes text and is written as one six-element string array
     * in the order uid, creation time, food id, label, amount, units; CREATOR parses them back by
     * position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String[] valuesArray = new String[]{
                String.valueOf(uid),
                String.valueOf(challenge_created_on),
                String.valueOf(food_id),
                label,
                String.valueOf(amount),
                String.valueOf(units)
        };
        dest.writeStringArray(valuesArray);
    }

    public static final Creator<Challenge> CREATOR = new Creator<Challenge>() {
        @Override
        public Challenge createFromParcel(Parcel source) {
            // Sized 6 to match the count written, because Parcel.readStringArray fills a
            // caller-supplied array whose length must equal the stored count.
            String[] parcelContents = new String[6];
            source.readStringArray(parcelContents);
            // Index 0 is parsed as the int uid, 1 as the long creation time, 2 as the int food id
            // and 4 as the float amount; a string that does not parse throws
            // NumberFormatException.
            return new Challenge(
                    Integer.valueOf(parcelContents[0]),
                    Long.valueOf(parcelContents[1]),
                    Integer.valueOf(parcelContents[2]),
                    parcelContents[3],
                    Float.valueOf(parcelContents[4]),
                    parcelContents[5]
            );
        }

        @Override
        public Challenge[] newArray(int size) {
            return new Challenge[size];
        }
    };
}
