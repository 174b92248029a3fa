/*
 * Tracks the host app's activity lifecycle through one shared instance. A count of started
 * activities decides foreground versus background, and the most recently resumed activity is kept
 * as the top one. initialize registers the callbacks with an Application, and the single listener
 * is told when the count moves between zero and one and when a different activity resumes.
 */
package com.belrazo.meetsdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the host app's activities: which one is on top and whether the app is in the
 * background. MxSessionManager.initialize starts it.
 */
public class MxActivityMonitor implements Application.ActivityLifecycleCallbacks {

    public interface OnActivityChangeListener {
        void onAppStateChanged(boolean isBackground, Activity activity);

        void onActivityChanged(boolean isBackground, Activity activity);
    }

    private static final MxActivityMonitor instance = new MxActivityMonitor();

    private Application application;
    private Activity topActivity;
    /**
     * Activities between onActivityStarted and onActivityStopped; zero means the app is in the
     * background.
     */
    private int startedCount;
    private OnActivityChangeListener listener;

    public static MxActivityMonitor getInstance() {
        return instance;
    }

    /**
     * Registers for the app's activity callbacks once; a null application is ignored.
     */
    public void initialize(Application app) {
        // Passing the app already registered returns early, so callbacks are never registered
        // twice; a different app replaces the old registration.
        if (app == null || app == application) {
            return;
        }
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
        application = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public void setOnActivityChangeListener(OnActivityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the step from zero to one reports the foreground, so starting a second visible
        // activity (count 1 to 2) is silent.
        if (startedCount == 1 && listener != null) {
            listener.onAppStateChanged(false, activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming the activity that is already on top, for example after a dialog paused it, does
        // not notify again.
        if (topActivity != activity) {
            topActivity = activity;
            if (listener != null) {
                // Android runs onActivityStarted before onActivityResumed, so in the usual
                // lifecycle the count is at least one here and this passes false.
                listener.onActivityChanged(startedCount == 0, activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the count from going negative when an activity started before initialize is
        // stopped.
        if (startedCount > 0) {
            startedCount--;
        }
        // This fires on every stop that leaves the count at zero, including one that found it
        // already at zero.
        if (startedCount == 0 && listener != null) {
            listener.onAppStateChanged(true, activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying some other activity keeps the current top reference.
        if (topActivity == activity) {
            topActivity = null;
        }
    }
}
