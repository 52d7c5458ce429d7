package com.ixsaren.android.utils

import android.content.Context
import android.view.View

// Plain-function forms of the extension functions, as BroadcastServiceActivity and LoginPresenter
// call them: each passes its first argument on as the receiver.

fun errorMsg(t: Throwable?, context: Context?): String = t.errorMsg(context)

fun getOverlayPositionEnum(code: Int) = code.getOverlayPositionEnum()

fun isVideoBroadcastType(type: Int?) = type.isVideoBroadcastType()

fun getBroadcastTypeText(type: Int?, context: Context) = type.getBroadcastTypeText(context)

fun isResponseSuccessful(status: String?, context: Context) = status.isResponseSuccessful(context)

fun isTokenExpired(status: String?, context: Context) = status.isTokenExpired(context)

fun indexesOf(text: String?, substr: String) = text.indexesOf(substr)

fun toggleVisibility(view: View?, show: Boolean) = view.toggleVisibility(show)

fun toggleVisibilityInvis(view: View?, show: Boolean) = view.toggleVisibilityInvis(show)

fun updateBtnActivation(view: View?, activate: Boolean) = view.updateBtnActivation(activate)
