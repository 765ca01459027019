/*
 * Holds eleven constant int arrays and nothing else; no code here reads or builds them. Every
 * array lists its values in ascending numeric order. The fields are static, so they are reached
 * through the class name and need no instance.
 */
package app.ui2;

// Attribute resource id arrays.
public final class AttrIds {
    /**
     * final fixes only each field's reference. The elements stay writable, so a write made through
     * any caller is seen by every other reader of the same array.
     */
    public static final int[] attrIdsOne = { 2130968974, 2130968986 };

    public static final int[] attrIdsTwo = {
        2130968629,
        2130968630,
        2130968631,
        2130968633,
        2130969112,
        2130969281,
        2130969333
    };

    public static final int[] attrIdsThree = {
        2130968660,
        2130968662,
        2130968663,
        2130969055,
        2130969610,
        2130969624
    };

    public static final int[] attrIdsFour = {
        2130968919,
        2130968924,
        2130968925,
        2130968926,
        2130968927,
        2130968928,
        2130968929,
        2130969096,
        2130969406,
        2130969459,
        2130969460,
        2130969461,
        2130969462
    };

    /**
     * Single-entry arrays such as this one and attrIdsNine are still arrays, so they are read at
     * index 0 like the others.
     */
    public static final int[] attrIdsFive = { 2130968576 };

    public static final int[] attrIdsSix = {
        2130968889,
        2130968890,
        2130968891,
        2130968892,
        2130969111
    };

    /**
     * Forty entries, the largest array here. Its first value is far below all the others but still
     * keeps the ascending order. Inserting or removing an entry shifts the index of every later
     * one.
     */
    public static final int[] attrIdsSeven = {
        16842766,
        2130968655,
        2130968656,
        2130968680,
        2130968930,
        2130968943,
        2130968967,
        2130968968,
        2130968975,
        2130968976,
        2130968977,
        2130968978,
        2130968979,
        2130968981,
        2130968982,
        2130968983,
        2130968987,
        2130968988,
        2130968989,
        2130968990,
        2130968991,
        2130968992,
        2130968993,
        2130968994,
        2130968995,
        2130968996,
        2130968997,
        2130968998,
        2130968999,
        2130969000,
        2130969001,
        2130969063,
        2130969075,
        2130969277,
        2130969445,
        2130969473,
        2130969493,
        2130969496,
        2130969504,
        2130969679
    };

    public static final int[] attrIdsEight = {
        2130968969,
        2130968970,
        2130968971,
        2130968972,
        2130968973,
        2130968980,
        2130968984,
        2130968985
    };

    public static final int[] attrIdsNine = { 2130969481 };

    public static final int[] attrIdsTen = {
        2130968723,
        2130968726,
        2130969458,
        2130969678
    };

    public static final int[] attrIdsEleven = {
        2130969046,
        2130969397
    };
}
