/*
 * Holds a folder path together with a song count, both read-only.
 */
package com.weldavo.flashlight.entity

class MusicFolder(val folderPath: String, val songCount: Int)
