/*
 * Base for presenters: holds its view softly and gives a shared handler for API errors.
 */
package com.ixsaren.android.contract

import com.ixsaren.android.app.IxsarenApp
import com.ixsaren.android.utils.errorMsg
import java.lang.ref.SoftReference

open class BasePresenter<T: BaseViewContract> {
    /**
     * Starts empty, so calls before a view is attached do nothing; the reference may also be
     * cleared under memory pressure.
     */
    var weakView: SoftReference<T> = SoftReference(null)

    /**
     * Logs the error, then, if the view is still reachable, shows a message built from the
     * throwable and hides progress.
     */
    protected open fun onApiError(throwable: Throwable) {
        IxsarenApp.logThrowable(throwable)
        weakView.get()?.let { view ->
            view.showMessage(throwable.errorMsg(view.baseActivity))
            view.toggleProgress(false)
        }
    }
}
