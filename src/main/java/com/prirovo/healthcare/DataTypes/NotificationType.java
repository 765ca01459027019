/*
 * Lists notification kinds, each with a fixed integer code. Gson serializes each constant as that
 * code in string form, and get maps an integer code back to its constant.
 */
package com.prirovo.healthcare.DataTypes;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.gson.annotations.SerializedName;

public enum NotificationType {

    @SerializedName("0")
    NONE(0),
    @SerializedName("1")
    FOOD(1),
    @SerializedName("2")
    BREATH(2),
    @SerializedName("3")
    SLEEP(3),
    @SerializedName("4")
    STRESS(4),
    @SerializedName("5")
    FODMAP_TEST(5),
    @SerializedName("6")
    POOP(6),
    @SerializedName("7")
    NOTE(7),
    @SerializedName("8")
    SYMPTOM(8),
    @SerializedName("9")
    SIX_WDP_BASELINE(9),
    @SerializedName("10")
    SIX_WDP_RESET(10),
    @SerializedName("11")
    SIX_WDP_DISCOVERY(11),
    @SerializedName("12")
    BREAKFAST(12),
    @SerializedName("13")
    LUNCH(13),
    @SerializedName("14")
    DINNER(14),
    @SerializedName("15")
    STAGES(15),
    @SerializedName("97")
    JOHNS_HOPKINS_POOP(97),
    @SerializedName("98")
    JOHNS_HOPKINS_QUESTIONNAIRE(98),
    @SerializedName("99")
    COME_BACK(99);



    /**
     * Codes are not contiguous: 0 to 15, then 97 to 99.
     */
    public final int value;

    NotificationType(int value){
        this.value = value;
    }

    /**
     * Linear search over all constants; an unknown code such as 50 is reported to Crashlytics as a
     * RuntimeException and yields null, so callers must handle null.
     */
    public static NotificationType get(int value) {
        for (NotificationType notif : NotificationType.values()) {
            if (value == notif.value) {
                return notif;
            }
        }
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Notification type not found"));
        return null;
    }
}
