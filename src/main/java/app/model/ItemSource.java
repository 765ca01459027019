package app.model;

import java.util.List;

/**
 * Supplies the items to display; elements are untyped Object values.
 */
public interface ItemSource {
    // Method to retrieve a list of objects
    List<Object> getItems();
}
