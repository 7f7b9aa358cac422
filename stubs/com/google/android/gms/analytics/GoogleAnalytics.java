// Stand-in for Google Analytics (com.google.android.gms.analytics): its classes come in
// play-services-analytics-impl, which no registry here serves, and the service is not rebuilt.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        // Ignores trackingId, unlike Google Analytics.
        return new Tracker();
    }
}
