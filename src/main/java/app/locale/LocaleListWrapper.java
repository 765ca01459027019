/*
 * Common read-only view over a locale list; unwrap returns the underlying object.
 */
package app.locale;

import java.util.Locale;

interface LocaleListWrapper {
    Locale get(int index);

    int size();

    Object unwrap();
}
