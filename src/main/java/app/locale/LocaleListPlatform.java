/*
 * Adapts a platform LocaleList to LocaleListWrapper by delegating each call to it. unwrap exposes
 * the list so that two wrappers can be compared by their underlying lists.
 */
package app.locale;

import android.os.LocaleList;

import java.util.Locale;

final class LocaleListPlatform implements LocaleListWrapper {

    private final LocaleList localeList;

    LocaleListPlatform(LocaleList localeList) {
        this.localeList = localeList;
    }

    @Override
    public Object unwrap() {
        return localeList;
    }

    @Override
    public boolean equals(Object other) {
        // Casts the argument to LocaleListWrapper, so any other argument type throws
        // ClassCastException.
        return localeList.equals(((LocaleListWrapper) other).unwrap());
    }

    @Override
    public Locale get(int index) {
        return localeList.get(index);
    }

    @Override
    public int hashCode() {
        return localeList.hashCode();
    }

    @Override
    public int size() {
        return localeList.size();
    }

    @Override
    public String toString() {
        return localeList.toString();
    }
}
