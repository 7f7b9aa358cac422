/*
 * Supplies a reusable transformer that runs an Observable's upstream work on the IO scheduler and
 * delivers its results on the Android main thread.
 */
package com.weldavo.flashlight.util

import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RxUtils {

    fun <T> applySchedulersObservable(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }

}
