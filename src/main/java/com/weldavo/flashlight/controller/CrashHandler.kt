/*
 * On an uncaught exception, removes all of the app's notifications and then forwards the exception
 * to the default handler that was in place when this object was built. It must therefore be
 * constructed before it is installed as the default handler, or it would forward to itself.
 */
package com.weldavo.flashlight.controller

import android.app.NotificationManager
import android.content.Context
import com.weldavo.flashlight.util.LogUtils

class CrashHandler(context: Context) : Thread.UncaughtExceptionHandler {
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    private var notificationManager: NotificationManager? = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        LogUtils.logMessage("uncaughtException")
        if(notificationManager != null) {
            try {
                notificationManager!!.cancelAll()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        // Cleared after the first pass, so a repeated call skips the cancel and goes straight to
        // the default handler.
        notificationManager = null
        defaultHandler?.uncaughtException(thread, exception)
    }
}
