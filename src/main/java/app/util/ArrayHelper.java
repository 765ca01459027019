/*
 * Offers a null-tolerant linear membership test for string arrays.
 */
package app.util;

/**
 * Small helpers on arrays.
 */
public class ArrayHelper {

    public static boolean contains(String[] array, String value) {
        if (array == null) {
            return false;
        }
        for (String item : array) {
            // A null element matches only a null value.
            if (item == null ? value == null : item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
