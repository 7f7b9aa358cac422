/*
 * Each call reads its caller's stack frame from a fresh Throwable.
 */
package com.weldavo.flashlight.util

object LogUtils {

    fun logMessage(message: Any) {
        val caller = Throwable().stackTrace[1]
    }

    fun logText(log: String?) {
        val caller = Throwable().stackTrace[1]
    }

}
