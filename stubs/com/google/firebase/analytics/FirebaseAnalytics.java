package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics, an analytics service that can't be had here: it reports to nobody.
 */
public class FirebaseAnalytics {
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }
}
