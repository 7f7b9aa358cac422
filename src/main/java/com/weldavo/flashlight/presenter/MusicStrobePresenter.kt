/*
 * Drives the music strobe: microphone volume samples arrive through onVolume. Each sample is
 * charted and compared with a threshold to switch the torch. Construction starts the sampler and a
 * two-second timer. The timer replaces the threshold with the recent average volume. The volumes
 * list is shared between onVolume and the timer and is guarded by the presenter's lock. stop
 * releases the sampler and the camera and cancels the timer.
 */
package com.weldavo.flashlight.presenter

import android.view.View
import com.weldavo.flashlight.controller.musicstrobe.RecordingSampler
import com.weldavo.flashlight.controller.musicstrobe.StrobeThread
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class MusicStrobePresenter(mvpView: MusicStrobeMvpView) : BasePresenter<MusicStrobeMvpView>(mvpView), RecordingSampler.CalculateVolumeListener {

    /**
     * Starts at 32 and only ever rises above it through updateThreshold.
     */
    var threshold = 32f
        private set

    /**
     * The highest volume seen so far; the chart's maximum is raised only when a sample exceeds it.
     */
    private var maxVolume = 40
    private val recordingSampler: RecordingSampler = RecordingSampler()
    private var strobeThread: StrobeThread? = null
    private var volumes: MutableList<Int> = mutableListOf()

    /**
     * Returns the mean scaled by 1.02, so samples 30 and 40 give 35 × 1.02 = 35.7. An empty list
     * returns 0, which updateThreshold ignores.
     */
    private fun calculateAverage(volumes: List<Int>): Float {
        var sum = 0
        try {
            if (volumes.isEmpty()) {
                return 0f
            }
            for (volume in volumes) {
                sum += volume
            }
            return sum.toFloat() / volumes.size.toFloat() * 1.02f
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 32f
    }

    private fun updateThreshold(threshold: Float) {
        // Thresholds of 32 or below are ignored, so the threshold never falls below its start, 32.
        if (threshold > 32) {
            this.threshold = threshold
            view?.showLimitLine(threshold)
        }
    }

    private fun shouldStrobe(volume: Int): Boolean {
        // With the time bar visible, the scrub position plus 20 is the cutoff: a scrub of 30 needs
        // a volume above 50. Otherwise the volume must beat both the threshold and 32.
        return if (view?.getTimeBar()?.visibility == View.VISIBLE) {
            volume > (view?.getScrubPosition() ?: 0L) + 20
        } else {
            volume > threshold && volume > 32
        }
    }

    override fun onVolume(volume: Int) {
        if (volume > maxVolume) {
            maxVolume = volume
            view?.updateMaxValue(maxVolume)
        }
        view?.addEntry(volume)
        // Appending under the lock keeps samples from being lost while the timer swaps in a new
        // list.
        synchronized(this) { volumes.add(volume) }
        val strobe = shouldStrobe(volume)

        // The shared StrobeThread is fetched for every sample, and run is called directly on this
        // callback's thread.
        this.strobeThread = StrobeThread.getOrCreateInstance()
        strobeThread?.let { it.setTorchOn(strobe); it.run() }
    }

    init {
        recordingSampler.setVolumeListener(this)
        // Sampling and the threshold timer begin as soon as the presenter is constructed.
        recordingSampler.start()
        startVolumeTimer()
    }

    fun stop() {
        recordingSampler.release()
        // strobeThread is set only after the first volume sample, so before that no camera is
        // released here.
        strobeThread?.releaseCamera()
        disposeSubscriptions()
    }

    // every 2 seconds the average of the collected volumes becomes the new threshold
    fun startVolumeTimer() {
        val disposable: Disposable = Observable.interval(2L, TimeUnit.SECONDS)
            .map { synchronized(this) { calculateAverage(volumes).apply { volumes = mutableListOf() } } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { updateThreshold(it) })
        getCompositeDisposable().add(disposable)
    }

    fun disposeSubscriptions() {
        // Clearing, rather than disposing, leaves the CompositeDisposable reusable, so
        // startVolumeTimer can be called again.
        getCompositeDisposable().clear()
    }
}
