package com.weldavo.flashlight.util

import com.weldavo.flashlight.service.MusicService

// There is no context here, so constructing this class always fails.
class AppPreferences protected constructor() : SharedPreferencesUtils(null!!) {
    companion object {
        var mediaPlayMode: MusicService.MediaPlayMode
            get() {
                // An unset key reads as 0, which selects the first MediaPlayMode; a stored value
                // past the last mode throws.
                val mode = getInstance().getInt("KEY_MEDIA_MODE")
                return MusicService.MediaPlayMode.values()[mode]
            }
            set(value) {
                // The mode is stored by ordinal, so reordering the enum remaps saved values.
                getInstance().putInt("KEY_MEDIA_MODE", value.ordinal)
            }
    }
}
