/*
 * Wraps one private preferences file behind a process-wide singleton; init(Context) must run
 * before getInstance(), and later init calls keep the first instance.
 */
package com.weldavo.flashlight.util

import android.content.Context
import android.content.SharedPreferences

open class SharedPreferencesUtils(context: Context) {

    private var preferences: SharedPreferences
    private val editor: SharedPreferences.Editor

    companion object {
        private var instance: SharedPreferencesUtils? = null

        /**
         * Throws IllegalArgumentException until init has created the instance.
         */
        fun getInstance(): SharedPreferencesUtils {
            if (instance == null) {
                throw IllegalArgumentException("Should use init(Context) at least once before using this method.")
            }
            return instance!!
        }

        fun init(context: Context) {
            if (instance == null) {
                instance = SharedPreferencesUtils(context)
            }
        }

    }

    init {
        preferences = context.getSharedPreferences("StrobeLight_Preferences", Context.MODE_PRIVATE)
        // One editor is created here and reused by every putInt.
        editor = preferences.edit()
    }

    fun getInt(key: String?): Int {
        return try {
            // Missing keys and any read exception, such as a stored non-int value, yield 0.
            preferences.getInt(key, 0)
        } catch (e: Exception) {
            0
        }

    }

    fun putInt(key: String?, value: Int) {
        editor.putInt(key, value)
        // commit writes synchronously, so the value is saved when putInt returns.
        editor.commit()
    }

}
