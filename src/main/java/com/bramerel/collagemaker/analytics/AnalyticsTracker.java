package com.bramerel.collagemaker.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Screen and event tracking. The analytics service is not part of this build: every screen view
 * and event is written to the Android log (tag "Analytics") instead.
 */
public class AnalyticsTracker {

    private static final String TAG = "Analytics";

    public AnalyticsTracker(Context context) {
    }

    public void trackScreen(Activity activity, String screenName) {
        Log.i(TAG, "Screen: " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }

    public void trackEvent(String category, String action) {
        Log.i(TAG, "Event: " + category + " / " + action);
    }
}
