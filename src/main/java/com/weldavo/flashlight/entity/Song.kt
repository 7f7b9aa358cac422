/*
 * Serializable song record whose album art URI is built from the id, e.g. id 7 ends in
 * /7/albumart.
 */
package com.weldavo.flashlight.entity

import java.io.Serializable

class Song(val id: Int, val artist: String, val title: String, val localPath: String) : Serializable {

    var duration: Long = 0

    val albumArtUri: String
        get() {
            val artworkUri = "content://media/external/audio/media"
            return "$artworkUri/$id/albumart"
        }
    var album: String = ""
}
