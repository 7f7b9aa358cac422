// Stand-in for Google Analytics (com.google.android.gms.analytics): its classes come in
// play-services-analytics-impl, which no registry here serves, and the service is not rebuilt.
// A tracker sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    /**
     * Installs no uncaught-exception handler, unlike Analytics.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}
