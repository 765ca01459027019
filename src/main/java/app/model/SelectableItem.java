/*
 * Pairs an arbitrary value with an id and a selection flag. The flag starts false and changes only
 * through setSelected; the int id is stored widened to long.
 */
package app.model;

public class SelectableItem {
    private Object value;
    private boolean selected;
    private long id;

    public SelectableItem(Object value, int id) {
        this.value = value;
        this.id = id;
        this.selected = false;
    }

    public Object getValue() {
        return value;
    }

    public long getId() { return id; }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
