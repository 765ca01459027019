package com.prirovo.healthcare;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's own Filter shadow publishes a filter's results inside filter(); Android publishes them in a later
 * message on the main thread (after the screen that started the filter is in place). This one does as Android does:
 * use it with @Config(shadows = AsyncFilterShadow.class).
 */
@Implements(Filter.class)
public class AsyncFilterShadow {
    @RealObject
    private Filter realObject;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        Object results = ReflectionHelpers.callInstanceMethod(realObject, "performFiltering",
                ClassParameter.from(CharSequence.class, constraint));
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ReflectionHelpers.callInstanceMethod(realObject, "publishResults",
                        ClassParameter.from(CharSequence.class, constraint),
                        ClassParameter.from(Class.forName("android.widget.Filter$FilterResults"), results));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (listener != null) {
                listener.onFilterComplete(results == null ? -1 : ReflectionHelpers.<Integer>getField(results, "count"));
            }
        });
    }
}
