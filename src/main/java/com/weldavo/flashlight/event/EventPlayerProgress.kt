package com.weldavo.flashlight.event

/**
 * Event carrying the playback position in milliseconds.
 */
class EventPlayerProgress(val progress: Int)
