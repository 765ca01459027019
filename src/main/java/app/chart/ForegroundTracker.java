package app.chart;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that reports foreground and background transitions. Listeners hear only
 * later changes, not the state at the moment they are added.
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static ForegroundTracker instance;
    private List<ForegroundListener> listeners = new ArrayList<>();
    private boolean inForeground = false;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public interface ForegroundListener {
        void onForeground();
        void onBackground();
    }

    private ForegroundTracker() {
        // Private constructor to prevent instantiation
    }

    private void dispatchState() {
        for (ForegroundListener listener : listeners) {
            if (inForeground) {
                listener.onForeground();
            } else {
                listener.onBackground();
            }
        }
    }

    /**
     * register must have run first, otherwise instance is null. A listener already present is not
     * added twice.
     */
    public static void addListener(ForegroundListener listener) {
        if (!instance.listeners.contains(listener)) {
            instance.listeners.add(listener);
        }
    }

    public static void register(Application application) {
        if (instance == null) {
            instance = new ForegroundTracker();
        }
        application.registerActivityLifecycleCallbacks(instance);
        application.registerComponentCallbacks(instance);
    }

    /** The activity in the foreground, or null between screens and in the background. */
    public static Activity getCurrentActivity() {
        return instance == null ? null : instance.currentActivity.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // Only the first resume after the background state notifies listeners. Later resumes are
        // ignored until the state flips back.
        if (!inForeground) {
            inForeground = true;
            dispatchState();
        }
    }

    @Override
    public void onTrimMemory(int i) {
        // Background is reported at TRIM_MEMORY_UI_HIDDEN, which the system sends when the app's UI
        // is hidden; other trim levels leave the state unchanged.
        if (i == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            inForeground = false;
            dispatchState();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Not used in this context
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Not used in this context
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity.clear();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Not used in this context
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Not used in this context
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Not used in this context
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Not used in this context
    }

    @Override
    public void onLowMemory() {
        // Not used in this context
    }
}
