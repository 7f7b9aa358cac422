/*
 * Persists the media play mode as its enum ordinal through SharedPreferencesUtils, which must be
 * initialised first.
 */
package com.weldavo.flashlight.util

import com.weldavo.flashlight.service.MusicService

object AppPreferences {
    var mediaPlayMode: MusicService.MediaPlayMode
        get() {
            val mode = SharedPreferencesUtils.getInstance().getInt("KEY_MEDIA_MODE")
            // An unset key reads as 0, so the first mode is the default.
            return MusicService.MediaPlayMode.values()[mode]
        }
        set(value) {
            SharedPreferencesUtils.getInstance().putInt("KEY_MEDIA_MODE", value.ordinal)
        }
}
