/*
 * Builds the ordered list of expandable food categories. Clinical mode puts codes -12 and -11
 * ahead of the -9, -10, -7, -8, -6 sequence used otherwise. The mode is read once in the
 * constructor, so an existing list does not follow later mode changes. createInstance replaces the
 * static instance with a new provider and returns it.
 */
package app.challenges.ui;

import android.content.Context;

import com.prirovo.healthcare.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FoodItemProvider {

    static FoodItemProvider instance;
    List<ExpandableItem> items = new ArrayList<>();

    public FoodItemProvider(Context context) {
        if (AppUtils.isClinicalMode()) {
            items.add(new ExpandableItem(-12));
            items.add(new ExpandableItem(-11));
            items.add(new ExpandableItem(-9));
            items.add(new ExpandableItem(-10));
            items.add(new ExpandableItem(-7));
            items.add(new ExpandableItem(-8));
            items.add(new ExpandableItem(-6));
        } else {
            items.add(new ExpandableItem(-9));
            items.add(new ExpandableItem(-10));
            items.add(new ExpandableItem(-7));
            items.add(new ExpandableItem(-8));
            items.add(new ExpandableItem(-6));
        }

    }

    static public FoodItemProvider createInstance(Context context) {
        return instance = new FoodItemProvider(context);
    }

    public List<ExpandableItem> getItems() {
        return items;
    }


}
