/*
 * Sets up app-wide libraries once per process before any activity starts: analytics trackers, the
 * Iconics icon font, the shared-preferences helper and an RxJava error handler.
 */
package com.weldavo.flashlight.activity

import android.app.Application
import com.flurry.android.FlurryAgent
import com.google.android.gms.analytics.GoogleAnalytics
import com.mikepenz.iconics.Iconics
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial
import com.weldavo.flashlight.util.SharedPreferencesUtils
import io.reactivex.plugins.RxJavaPlugins

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        initAnalytics()
        Iconics.init(this)
        Iconics.registerFont(GoogleMaterial())
        SharedPreferencesUtils.init(applicationContext)
        // Undeliverable RxJava errors are printed instead of reaching the thread's
        // uncaught-exception handler, which would end the process.
        RxJavaPlugins.setErrorHandler { it.printStackTrace() }
        FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY")

    }

    private fun initAnalytics() {
        GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X").apply {
            this.enableExceptionReporting(true)
            this.enableAutoActivityTracking(true)
        }
    }
}
