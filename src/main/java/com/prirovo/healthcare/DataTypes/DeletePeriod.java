/*
 * Wraps a single created_on string, which it only stores.
 */
package com.prirovo.healthcare.DataTypes;

public class DeletePeriod {

    String created_on;

    public DeletePeriod(String created_on) {
        this.created_on = created_on;
    }

}
