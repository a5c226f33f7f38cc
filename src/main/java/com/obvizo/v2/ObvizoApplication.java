package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers, such as Settings and NotificationUtils,
 * which take none.
 */
public class ObvizoApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this runs; the application context lives as long as the
        // process.
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
