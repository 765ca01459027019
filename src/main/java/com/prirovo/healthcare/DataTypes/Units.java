package com.prirovo.healthcare.DataTypes;

import java.util.LinkedHashMap;
import java.util.Map;

public class Units {
    //Class that describes units of measure for Food and recipes.

    //conversion factors to metric system
    public static final float GRAM_PER_OUNCE = 28.3495f; //gram = ounce * GRAM_PER_OUNCE
    /**
     * Unlike the other two factors, this multiplies kilograms: 2 kg * 2.20462 = 4.40924 lb.
     */
    public static final float POUND_PER_KG = 2.20462f; //pound = kg * POUND_PER_KG
    /**
     * Example: 2 fl oz * 29.5735 = 59.147 ml.
     */
    public static final float ML_PER_FL_OUNCE = 29.5735f; //ml = fl. ounce * ML_PER_FL_OUNCE


    //description of the type
    public static final int NOT_APPLICABLE = 0; //Units not applicable, food is information only
    public static final int WHOLE_UNITS = 1; //Units in whole number, food is defined in whole units
    public static final int WEIGHT_GRAMS = 2; //Units in grams
    public static final int VOLUME_ML = 3; //Units in ml
    public static final int WEIGHT_PERCENTAGE_GRAMS = 4; //Units in percentages (weight by weight)
    public static final int CALORIES_PER_100 = 5; // Measure of calories per 100 g of food
    public static final int KILO_JOULES_PER_100 = 6; //Measure of Kilo Joules per 100 g of food
    public static final int WEIGHT_OUNCES = 7; //Units in ounces
    public static final int VOLUME_OUNCES = 8; //Units in fluid ounces
    public static final int NATURAL_UNITS = 9; // Use this units, as per the source of the ingredient
    public static final int TABLESPOON = 10; //Units in tablespoons
    /**
     * No code 11 is defined, so the codes are not contiguous.
     */
    public static final int TEASPOON = 12; //Units in teaspoons


    //labels for units
    public static final Map<Integer, String> LABEL = new LinkedHashMap<Integer,String>() {{
        put(0, "n/a");
        put(1, "units");
        put(2, "g");
        put(3, "ml");
        put(4, "g/100g");
        put(5, "kcal/100g");
        put(6, "kJ/100g");
        put(7, "oz");
        put(8, "fl. oz");
        put(9, "natural units");
        put(10, "tbsp");
        put(12, "tsp");
    }};


}
