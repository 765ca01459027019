package com.prirovo.healthcare.DataTypes;

public class ReferenceIntake {
    //Describes a daily reference intake, which is used as a baseline for creating percentages.
    public static final float ENERGY = 2000;  //kcal
    public static final float FAT = 70;  //g
    public static final float PROTEIN = 50;  //g
    public static final float CARBS = 260;  //g

}
