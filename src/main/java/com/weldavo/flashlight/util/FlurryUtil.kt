/*
 * Forwards an event name to Flurry analytics; a null name throws.
 */
package com.weldavo.flashlight.util

import com.flurry.android.FlurryAgent

object FlurryUtil {

    fun logEvent(log: String?) {
        FlurryAgent.logEvent(log!!)
    }

}
