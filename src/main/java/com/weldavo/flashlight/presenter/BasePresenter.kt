/*
 * Holds an optional view and a lazily created CompositeDisposable that subclasses fill with
 * subscriptions. detachView drops the view and clears those subscriptions.
 */
package com.weldavo.flashlight.presenter

import io.reactivex.disposables.CompositeDisposable

open class BasePresenter<V : MvpView>(view: V?) {

    var view: V? = view
        private set

    private var compositeDisposable: CompositeDisposable? = null

    open fun detachView() {
        view = null
        compositeDisposable?.clear()
    }

    fun getCompositeDisposable(): CompositeDisposable {
        if (compositeDisposable == null) {
            compositeDisposable = CompositeDisposable()
        }
        return compositeDisposable!!
    }
}
