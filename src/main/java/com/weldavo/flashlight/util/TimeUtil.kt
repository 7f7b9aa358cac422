/*
 * Turns milliseconds into elapsed-time text; 125000 ms gives "02:05".
 */
package com.weldavo.flashlight.util

import android.text.format.DateUtils

object TimeUtil {

    fun formatDuration(milliseconds: Long): String {
        return DateUtils.formatElapsedTime(milliseconds / 1000)
    }

}
