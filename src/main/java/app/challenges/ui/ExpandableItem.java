/*
 * Holds one expandable list entry: an integer type and an icon resource that starts as the down
 * arrow and can be swapped with setIconRes. Its children are exposed through ItemSource.getItems
 * and stay null until setChildren is called.
 */
package app.challenges.ui;

import app.model.ItemSource;

import com.prirovo.healthcare.R;

import java.util.List;

public class ExpandableItem implements ItemSource {

    private int iconRes;
    private List<Object> children;
    private int type;

    public ExpandableItem(int type) {
        this.type = type;
        iconRes = R.drawable.ic_arrow_down;
    }

    @Override
    public List<Object> getItems() {
        return children;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getType() {
        return type;
    }

    public void setChildren(List<Object> value) {
        children = value;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
}
