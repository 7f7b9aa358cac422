/*
 * Event object that carries one Playlist instance to its receivers.
 */
package com.weldavo.flashlight.event

import com.weldavo.flashlight.entity.Playlist

class EventPlayerPlaylist(val playlist: Playlist)
