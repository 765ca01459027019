/*
 * Array list of FMFood whose Object-typed lookup and removal methods first check the argument's
 * type, then forward to FMFood-typed overloads that call ArrayList. Non-FMFood arguments,
 * including null, return false or -1 without touching the list.
 */
package com.prirovo.healthcare.FoodSearchAPI.SearchResult;

import java.util.ArrayList;

public final class FMFoodArray extends ArrayList<FMFood> {
    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof FMFood)) {
            return false;
        }
        // The cast makes Java pick the FMFood overload, which calls super and so does not recurse
        // back here.
        return contains((FMFood) obj);
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof FMFood)) {
            return -1;
        }
        return indexOf((FMFood) obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof FMFood)) {
            return -1;
        }
        return lastIndexOf((FMFood) obj);
    }

    /**
     * Goes through removeAt, which calls ArrayList.remove(int) by index rather than the object
     * overload; an out-of-range index throws IndexOutOfBoundsException.
     */
    public final FMFood removeAtIndex(int index) {
        return removeAt(index);
    }

    @Override
    public final boolean remove(Object obj) {
        if (!(obj instanceof FMFood)) {
            return false;
        }
        return remove((FMFood) obj);
    }

    public boolean contains(FMFood food) {
        return super.contains((Object) food);
    }

    public int indexOf(FMFood food) {
        return super.indexOf((Object) food);
    }

    public int lastIndexOf(FMFood food) {
        return super.lastIndexOf((Object) food);
    }

    public boolean remove(FMFood food) {
        return super.remove((Object) food);
    }

    public int getSize() {
        return super.size();
    }

    @Override
    public final int size() {
        return getSize();
    }

    public FMFood removeAt(int index) {
        return (FMFood) super.remove(index);
    }
}
