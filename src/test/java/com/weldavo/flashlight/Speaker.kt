package com.weldavo.flashlight

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.DataOutputStream

/**
 * The phone's speaker: it plays what is written to an AudioTrack at the track's sample rate on the
 * device clock, where Robolectric's track counts a frame as played once it is written.
 */
@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {

    @RealObject
    private lateinit var track: AudioTrack
    private var playedMs = 0L
    /**
     * -1 while paused or not yet started.
     */
    private var playingSince = -1L

    /**
     * Time banked by earlier pauses plus the time since the current play began.
     */
    private fun playedMs() = playedMs + if (playingSince < 0) 0 else SystemClock.uptimeMillis() - playingSince

    @Implementation
    public override fun play() {
        super.play()
        // A second play while playing keeps the first start time.
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun pause() {
        Shadow.directlyOn<Any, AudioTrack>(track, AudioTrack::class.java, "pause", *arrayOf<ClassParameter<*>>())
        playedMs = playedMs()
        playingSince = -1
    }

    @Implementation
    public override fun flush() {
        super.flush()
        playedMs = 0
        // A flush restarts the count at zero, and from now if the track is playing.
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    public override fun getPlaybackHeadPosition(): Int =
        minOf(super.getPlaybackHeadPosition().toLong(), playedMs() * track.sampleRate / 1000).toInt()
}

/** Writes a silent 16-bit mono WAV file of the given length, as a song on the phone. */
fun wav(file: File, seconds: Int, rate: Int = 8000): String {
    DataOutputStream(file.outputStream().buffered()).use { out ->
        fun int(v: Int) = out.writeInt(Integer.reverseBytes(v))
        fun short(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
        // Two bytes per 16-bit mono sample: 8000 Hz for 3 s is 48000 bytes.
        val bytes = rate * seconds * 2
        // The RIFF size counts the 36 header bytes after it plus the data.
        out.writeBytes("RIFF"); int(36 + bytes); out.writeBytes("WAVEfmt "); int(16); short(1); short(1)
        // Byte rate rate * 2 and block align 2 follow from one 16-bit channel.
        int(rate); int(rate * 2); short(2); short(16); out.writeBytes("data"); int(bytes)
        out.write(ByteArray(bytes))
    }
    return file.path
}
