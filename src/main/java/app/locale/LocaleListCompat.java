/*
 * Puts either a platform LocaleList (API 24 and later) or a fallback list behind
 * LocaleListWrapper, and forwards get, size, equals, hashCode and toString to it. The constructor
 * is private, so instances come only from forLocales or wrap.
 */
package app.locale;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Helper for accessing features in {@link android.os.LocaleList}.
 */
public final class LocaleListCompat {

    private LocaleListWrapper impl;

    static {
        // Builds and discards an empty list once, when the class is loaded.
        forLocales();
    }


    private LocaleListCompat(LocaleListWrapper impl) {
        this.impl = impl;
    }

    /**
     * Creates a list holding the given locales.
     */
    public static LocaleListCompat forLocales(Locale... locales) {
        // On API 24 and later the locales go into a platform LocaleList; earlier versions keep
        // them in LocaleListFallback.
        if (Build.VERSION.SDK_INT >= 24) {
            return wrap(new LocaleList(locales));
        } else {
            return new LocaleListCompat(new LocaleListFallback(locales));
        }
    }

    /**
     * Splits on '-' first and otherwise on '_', with limit -1 so empty trailing parts are kept.
     * The first three parts become language, country and variant, so "en_US_POSIX" gives language
     * en, country US and variant POSIX, and any further parts are ignored. A tag with neither
     * separator becomes a language-only Locale, and a null tag throws NullPointerException from
     * contains.
     */
    static Locale parseLanguageTag(String languageTag) {
        if (languageTag.contains("-")) {
            String[] size = languageTag.split("-", -1);
            if (size.length > 2) {
                return new Locale(size[0], size[1], size[2]);
            } else if (size.length > 1) {
                return new Locale(size[0], size[1]);
            } else if (size.length == 1) {
                return new Locale(size[0]);
            }
        } else if (languageTag.contains("_")) {
            String[] size = languageTag.split("_", -1);
            if (size.length > 2) {
                return new Locale(size[0], size[1], size[2]);
            } else if (size.length > 1) {
                return new Locale(size[0], size[1]);
            } else if (size.length == 1) {
                return new Locale(size[0]);
            }
        } else {
            return new Locale(languageTag);
        }

        throw new IllegalArgumentException("Can not parse language tag: [" + languageTag + "]");
    }

    public static LocaleListCompat wrap(LocaleList locales) {
        return new LocaleListCompat(new LocaleListPlatform(locales));
    }

    public Locale get(int index) {
        return impl.get(index);
    }

    public int size() {
        return impl.size();
    }

    @Override
    public boolean equals(Object other) {
        // Two lists are equal only when both are LocaleListCompat and their wrappers compare
        // equal.
        return other instanceof LocaleListCompat
                && impl.equals(((LocaleListCompat) other).impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    @Override
    public String toString() {
        return impl.toString();
    }
}
