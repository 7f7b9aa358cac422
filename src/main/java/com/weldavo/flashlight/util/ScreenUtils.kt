/*
 * Sets the activity window's brightness from a 0 to 100 percentage.
 */
package com.weldavo.flashlight.util

import android.app.Activity

object ScreenUtils {

    fun setScreenBrightness(context: Activity, brightness: Int) {
        val window = context.window
        val lp = window.attributes
        // For example, 50 becomes 0.5, within the window's 0 to 1 brightness range.
        lp.screenBrightness = brightness / 100f
        context.window.attributes = lp
    }

}
