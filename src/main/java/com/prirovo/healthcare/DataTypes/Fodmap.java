/*
 * Integer codes for FODMAP types, each derived from the one before it; INULIN plus 2 skips 5, so
 * no constant here has the value 5.
 */
package com.prirovo.healthcare.DataTypes;

public class Fodmap {

    public static final int FRUCTOSE = 1;
    public static final int LACTOSE = FRUCTOSE + 1; // 2
    public static final int SORBITOL = LACTOSE + 1; // 3
    public static final int INULIN = SORBITOL + 1; // 4
    public static final int MANNITOL = INULIN + 2; // 6
    public static final int FOS = MANNITOL + 1; // 7
    public static final int GOS = FOS + 1; // 8


}
