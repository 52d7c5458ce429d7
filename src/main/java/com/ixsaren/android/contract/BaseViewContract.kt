/*
 * Operations a presenter may call on its view: show messages by text or resource id, with or
 * without a title, toggle progress, handle exceptions, and reach the hosting activity, which may
 * be null.
 */
package com.ixsaren.android.contract

import androidx.appcompat.app.AlertDialog
import com.ixsaren.android.ui.BaseActivity

interface BaseViewContract {
    fun showMessage(msg: String?): AlertDialog?
    fun showMessage(msgResId: Int): AlertDialog?
    fun showMessage(title: String, msg: String): AlertDialog?
    fun showMessage(titleResId: Int, msgResId: Int): AlertDialog?
    fun toggleProgress(show: Boolean)
    fun handleException(t: Throwable?, msg: String?)
    val baseActivity: BaseActivity?
}
