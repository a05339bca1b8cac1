/*
 * Lifecycle callbacks registered in onCreate raise a static counter on each activity resume and
 * lower it on each pause. The static isActivityVisible reports whether that counter is above zero,
 * so code with no reference to the Application can ask.
 */
package com.cymevia.cymevia;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The app's Application: counts the app's resumed activities, so that push messages are shown as
 * notifications only while none is visible.
 */
public class AppCymevia2 extends Application {

    /**
     * Static so that the static isActivityVisible can read it. Only the resume and pause callbacks
     * below change it after onCreate.
     */
    private static int resumedActivities = 0;

    public static boolean isActivityVisible() {
        return resumedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set back to zero before the callbacks are registered, so counting starts fresh for this
        // Application.
        resumedActivities = 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Matches the increment on resume, so the count falls back to 0 once every resumed
                // activity has paused.
                resumedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
