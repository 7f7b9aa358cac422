/*
 * Event object that wraps one MusicService media state value.
 */
package com.weldavo.flashlight.event

import com.weldavo.flashlight.service.MusicService

class EventPlayerState(val mediaState: MusicService.MediaState)
