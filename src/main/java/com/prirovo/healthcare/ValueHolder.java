/*
 * Holds a single int value that is fixed at construction.
 */
package com.prirovo.healthcare;

public class ValueHolder {

    final int value;

    public ValueHolder(int value, String[] componentIds, int[] fodmapFilters) {
        this.value = value;
    }
}
