package com.weldavo.flashlight.event

/**
 * Event asking the music strobe screen to show the player panel.
 */
class EventShowPlayer
