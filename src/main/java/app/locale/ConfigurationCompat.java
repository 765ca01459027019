/*
 * Reads a configuration's locales as a LocaleListCompat: API 24 and later wraps the full platform
 * list, and older versions wrap the single config.locale.
 */
package app.locale;

import android.content.res.Configuration;
import android.os.Build;

public final class ConfigurationCompat {

    public static LocaleListCompat getLocaleList(Configuration config) {
        if (Build.VERSION.SDK_INT >= 24) {
            return LocaleListCompat.wrap(config.getLocales());
        } else {
            return LocaleListCompat.forLocales(config.locale);
        }
    }
}
