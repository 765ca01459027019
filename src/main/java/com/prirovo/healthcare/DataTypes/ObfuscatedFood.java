/*
 * Gson-mapped food record whose JSON keys are the coded names in each SerializedName annotation,
 * not the field names, and which becomes a Food through convertToFood. Gson fills the public
 * fields, and convertToFood reads them at call time, so it reflects any change made after parsing.
 */
package com.prirovo.healthcare.DataTypes;

import com.google.gson.annotations.SerializedName;

public class ObfuscatedFood {
    /**
     * Gson reads and writes every field under its annotation value, so renaming a Java field
     * leaves the JSON format unchanged, while editing an annotation value stops it matching
     * existing data.
     */
    @SerializedName("bif01")
    public int fid;
    @SerializedName("bif02")
    public int fgid;
    @SerializedName("bif03")
    public int display;
    @SerializedName("bif04")
    public String label;
    @SerializedName("bif05")
    public String sub_label;
    @SerializedName("bif06")
    public String nu_label;
    @SerializedName("bif07")
    public int serving;
    @SerializedName("bif08")
    public float serving_si;
    @SerializedName("bif09")
    public float serving_natural;
    @SerializedName("bif10")
    public float excess_fructose;
    @SerializedName("bif11")
    public float lactose;
    @SerializedName("bif12")
    public float sorbitol;
    @SerializedName("bif13")
    public float mannitol;
    @SerializedName("bif14")
    public float inulin;
    @SerializedName("bif15")
    public float fos;
    @SerializedName("bif16")
    public float gos;
    @SerializedName("bif17")
    public float protein;
    @SerializedName("bif18")
    public float carbs;
    @SerializedName("bif19")
    public float fat;
    @SerializedName("bif20")
    public float energy;

    /**
     * Arguments are positional. Energy, protein, fat and carbs come before the sugar fields here,
     * unlike the field order above. The second argument is always 0.
     */
    public Food convertToFood() {

        // Reordering fields in this class does not change this call; only the argument order here
        // decides which Food parameter each value lands in.
        return new Food(fid, 0,
           fgid             ,
           display          ,
           label            ,
           sub_label        ,
           nu_label         ,
           serving          ,
           serving_si       ,
           serving_natural  ,
           energy           ,
           protein          ,
           fat              ,
           carbs            ,
           excess_fructose  ,
           lactose          ,
           sorbitol         ,
           mannitol         ,
           inulin           ,
           fos              ,
           gos
        );
    }
}
