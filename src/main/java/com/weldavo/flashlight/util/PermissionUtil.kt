/*
 * Checks runtime permissions, before a request through the context and after one through the
 * result array.
 */
package com.weldavo.flashlight.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

object PermissionUtil {

    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        // Below API 23, permissions are granted at install time, so every permission counts as
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    fun allGranted(grantResults: IntArray): Boolean {
        // An empty result array counts as not granted rather than as all granted.
        if (grantResults.isEmpty()) {
            return false
        }
        // Returns false at the first denied result.
        grantResults
            .filter { it != PackageManager.PERMISSION_GRANTED }
            .forEach { return false }
        return true
    }

}
