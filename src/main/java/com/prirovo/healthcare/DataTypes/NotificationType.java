package com.prirovo.healthcare.DataTypes;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import annotations.Code;

public enum NotificationType {

    @Code("0")
    NONE(0),
    @Code("1")
    FOOD(1),
    @Code("2")
    BREATH(2),
    @Code("3")
    SLEEP(3),
    @Code("4")
    STRESS(4),
    @Code("5")
    FODMAP_TEST(5),
    @Code("6")
    POOP(6),
    @Code("7")
    NOTE(7),
    @Code("8")
    SYMPTOM(8),
    @Code("9")
    SIX_WDP_BASELINE(9),
    @Code("10")
    SIX_WDP_RESET(10),
    @Code("11")
    SIX_WDP_DISCOVERY(11),
    @Code("12")
    BREAKFAST(12),
    @Code("13")
    LUNCH(13),
    @Code("14")
    DINNER(14),
    @Code("15")
    STAGES(15),
    /**
     * 16 to 96 are unused codes.
     */
    @Code("97")
    JOHNS_HOPKINS_POOP(97),
    @Code("98")
    JOHNS_HOPKINS_QUESTIONNAIRE(98),
    @Code("99")
    COME_BACK(99);



    public final int value;

    NotificationType(int value){
        this.value = value;
    }

    /**
     * Linear search. An unknown value records a non-fatal exception to Crashlytics and returns
     * null, so callers must handle null.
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
