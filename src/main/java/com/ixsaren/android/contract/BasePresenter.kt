package com.ixsaren.android.contract

import com.ixsaren.android.app.IxsarenApp
import com.ixsaren.android.utils.errorMsg
import java.lang.ref.SoftReference

open class BasePresenter<T: BaseViewContract> {
    /**
     * Starts empty and may be cleared by the garbage collector, so every use must handle null.
     */
    var weakView: SoftReference<T> = SoftReference(null)

    // BroadcastPresenter attaches its view in this call form.
    @JvmName("putWeakView") fun setWeakView(view: SoftReference<T>) { weakView = view }

    protected open fun onApiError(throwable: Throwable) {
        IxsarenApp.logThrowable(throwable)
        // With no view, the error is only logged.
        weakView.get()?.let { view ->
            view.showMessage(throwable.errorMsg(view.baseActivity))
            view.toggleProgress(false)
        }
    }
}
