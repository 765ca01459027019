/*
 * Declares a single size method that returns an int count for implementers to supply.
 */
package app.barcode;

public interface CountProvider {
    int size();
}
