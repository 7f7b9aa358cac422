/*
 * Samples the microphone as 16-bit mono PCM at 44100 Hz and reports a rough loudness every 30 ms.
 * start() begins recording and schedules a Timer task that reads into one reused buffer, averages
 * it and passes the result to the listener; release() clears the recording flag, cancels the timer
 * and frees the recorder.
 */
package com.weldavo.flashlight.controller.musicstrobe

import android.media.AudioFormat.CHANNEL_IN_MONO
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

class RecordingSampler {

    private var recording: Boolean = false
    private lateinit var audioRecord: AudioRecord
    private var bufferSize: Int = 0
    private var volumeListener: CalculateVolumeListener? = null
    private var timer: Timer? = null

    interface CalculateVolumeListener {
        fun onVolume(volume: Int)
    }

    init {
        initRecorder()
    }

    /**
     * Treats each byte on its own rather than pairing bytes into 16-bit samples; e.g. bytes 4, -6,
     * 2 with bufferSize 3 give (4+6+2)/3 = 4.
     */
    private fun averageAmplitude(buffer: ByteArray): Int {
        var average = 0

        (0 until bufferSize).forEach {
            average += abs(buffer[it].toInt())
        }

        return average / bufferSize
    }

    private fun initRecorder() {
        val sampleRate = 44100
        val bufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            CHANNEL_IN_MONO,
            ENCODING_PCM_16BIT
        )

        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate,
            CHANNEL_IN_MONO, ENCODING_PCM_16BIT, bufferSize
        )

        if (audioRecord.state == AudioRecord.STATE_INITIALIZED) {
            this.bufferSize = bufferSize
        }
    }

    private fun startSampling() {
        val buffer = ByteArray(bufferSize)

        // First run is immediate, then every 30 ms on the Timer's own thread, so onVolume is
        // called off the caller's thread.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                if (!isRecording) {
                    audioRecord.stop()
                    return
                }

                audioRecord.read(buffer, 0, bufferSize)
                val amplitude = averageAmplitude(buffer)

                volumeListener?.onVolume(amplitude)
            }
        }, 0, 30)
    }

    private fun stopSampling() {
        recording = false
        timer?.cancel()
    }

    fun setVolumeListener(volumeListener: CalculateVolumeListener) {
        this.volumeListener = volumeListener
    }

    val isRecording: Boolean
        get() = recording

    fun release() {
        stopSampling()

        audioRecord.release()

        timer = null
    }

    fun start() {
        // A fresh Timer each time, since a cancelled java.util.Timer cannot schedule tasks again.
        timer = Timer()
        try {
            audioRecord.startRecording()
            recording = true
            startSampling()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
