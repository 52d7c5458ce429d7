/*
 * Stateless Kotlin extension helpers. They show dialogs over an immersive activity and map integer
 * codes and stream sizes onto the app's enums. They also check response status strings against
 * string resources and pull a message from HTTP error bodies. Others rewrite a web URL's host and
 * set view visibility or enabled look. The two dialog helpers share hideSystemUI, and both error
 * helpers fall back to the same default message.
 */
package com.ixsaren.android.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import com.google.gson.Gson
import com.ixsaren.android.R
import com.ixsaren.android.enum_.AudioBitrateEnum
import com.ixsaren.android.enum_.OverlayPosition
import com.ixsaren.android.enum_.VideoBitrateEnum
import com.ixsaren.android.enum_.VideoResolutionEnum
import com.ixsaren.android.model.ErrorResponse
import com.dorsara.libstream.Streamer
import retrofit2.HttpException

/**
 * A null dialog does nothing. The window is shown as not focusable, and its system-UI state is
 * set. The flag is then cleared so the dialog can take input. When the activity is finishing, show
 * is skipped, but the flags are still applied.
 */
fun AlertDialog?.setImmersiveMode(activity: Activity) {
    this?.let {
        it.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        if (!activity.isFinishing)
            it.show()

        // On API 30 and up, the insets controller hides the bars. Older versions copy the
        // activity's legacy systemUiVisibility onto the dialog's decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            it.window?.let { dialogWindow ->
                hideSystemUI(dialogWindow)
            }
        } else {
            it.window?.decorView?.systemUiVisibility =
                activity.window.decorView.systemUiVisibility
        }

        it.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
}

/**
 * Runs the same steps as the AlertDialog version, for AppCompatDialog.
 */
fun AppCompatDialog?.setImmersiveMode(activity: Activity) {
    this?.let {
        it.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        if (!activity.isFinishing)
            it.show()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            it.window?.let { dialogWindow ->
                hideSystemUI(dialogWindow)
            }
        } else {
            it.window?.decorView?.systemUiVisibility =
                activity.window.decorView.systemUiVisibility
        }

        it.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
}

/**
 * Hidden bars come back briefly on a swipe. setDecorFitsSystemWindows(false) lets content lay out
 * behind them. Callers reach this only on API 30 and up.
 */
private fun hideSystemUI(window: Window) {
    window.insetsController?.apply {
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsets.Type.systemBars() or WindowInsets.Type.navigationBars())
    }
    window.setDecorFitsSystemWindows(false)
}

/**
 * Only codes 1 to 6 map to a position. Any other value, such as 0 or 7, gives None.
 */
fun Int.getOverlayPositionEnum(): OverlayPosition = when (this) {
    1 -> OverlayPosition.WideBottom
    2 -> OverlayPosition.WideBlock
    3 -> OverlayPosition.SmallTopLeft
    4 -> OverlayPosition.SmallTopRight
    5 -> OverlayPosition.SmallBottomLeft
    6 -> OverlayPosition.SmallBottomRight
    else -> OverlayPosition.None
}

/**
 * Values other than 96, 128 and 32 fall back to SixtyFourEnum, for example 48 gives SixtyFourEnum.
 */
fun Int.getAudioBitrateEnum(): AudioBitrateEnum = when (this) {
    96 -> AudioBitrateEnum.NinetySixEnum
    128 -> AudioBitrateEnum.OneHundredTwentyEightEnum
    32 -> AudioBitrateEnum.ThirtyTwoEnum
    else -> AudioBitrateEnum.SixtyFourEnum
}

/**
 * Unlisted values give TwoThousandFiveHundredEnum, so 2000 also maps there.
 */
fun Int.getVideoBitrateEnum(): VideoBitrateEnum = when (this) {
    1000 -> VideoBitrateEnum.OneThousandEnum
    3750 -> VideoBitrateEnum.ThreeThousandSevenHundredFiftyEnum
    700 -> VideoBitrateEnum.SevenHundredEnum
    5000 -> VideoBitrateEnum.FiveThousandEnum
    else -> VideoBitrateEnum.TwoThousandFiveHundredEnum
}

// Broadcast type 3 is video
fun Int?.isVideoBroadcastType() = this != null && this == 3

// Broadcast type 2 is audio, 3 is video
fun Int?.getBroadcastTypeText(context: Context) = when(this) {
    2 -> context.getString(R.string.broadcast_type_audio)
    3 -> context.getString(R.string.broadcast_type_video)
    else -> context.getString(R.string.broadcast_text)
}

/**
 * A null status gives false. The match is exact against a string resource.
 */
fun String?.isResponseSuccessful(context: Context) = this?.let {
    it == context.getString(R.string.response_status_ok)
} ?: false

/**
 * Unlike isResponseSuccessful, this returns Boolean?, and a null status gives null.
 */
fun String?.isTokenExpired(context: Context) = this?.let {
    it == context.getString(R.string.response_status_expired_token)
}

/**
 * A null or non-HTTP throwable goes straight to the default. Without a context the literal English
 * text is used.
 */
fun Throwable?.errorMsg(context: Context?): String {
    if (this is HttpException)
        return this.errorMsg(context)

    return context?.getString(R.string.err_msg_default) ?: "An error occurred"
}

/**
 * The error_message of the error body (ErrorResponse) when the server sent one; otherwise the same
 * default message as for any other throwable. A body that is not that JSON (e.g. XML) gives the
 * default.
 */
fun HttpException.errorMsg(context: Context?): String {
    val errorResponse = try {
        // The body is read as a string once. Malformed JSON throws and is caught as null, and a
        // null body gives no ErrorResponse.
        Gson().fromJson(response()?.errorBody()?.string(), ErrorResponse::class.java)
    } catch (e: Exception) {
        null
    }
    // A blank error_message also falls back to the default.
    return errorResponse?.errorMessage?.takeIf { it.isNotBlank() }
        ?: context?.getString(R.string.err_msg_default) ?: "An error occurred"
}

/**
 * This web page URL with its scheme and host replaced by the ixsaren.web.url setting (e.g.
 * http://127.0.0.1:8080) when that is set; path and query stay as they are.
 */
fun String.withWebHost(): String {
    val host = Uri.parse(this).let { "${it.scheme}://${it.encodedAuthority}" }
    return System.getProperty("ixsaren.web.url", host) + removePrefix(host)
}

fun View?.toggleVisibility(show: Boolean) {
    this?.visibility = if (show) View.VISIBLE else View.GONE
}

fun View?.toggleVisibilityInvis(show: Boolean) {
    this?.visibility = if (show) View.VISIBLE else View.INVISIBLE
}


/**
 * Disabled views are also made non-clickable and non-focusable, and are drawn at 30% alpha.
 */
fun View?.updateBtnActivation(activate:Boolean) {
    this?.apply {
        isEnabled = activate
        isClickable = activate
        isFocusable = activate
        alpha = if (activate) 1f else 0.3f
    }
}

/**
 * The block runs only when no element is null. An empty collection runs it with an empty list, and
 * the block's result is discarded.
 */
fun <T: Any, R> Collection<T?>.whenAllNotNull(block: (List<T>) -> R) {
    if (all { it != null }) {
        block(filterNotNull())
    }
}

/**
 * Sizes compare by exact equality. Any other non-null size, for example 640x360, maps to
 * FourHundredEightySDEnum.
 */
fun Streamer.Size?.getVideoResolutionEnum(): VideoResolutionEnum? = when {
    this == null -> null
    this == Streamer.Size(1920, 1080) -> VideoResolutionEnum.OneThousandEightyHDEnum
    this == Streamer.Size(1280, 720) -> VideoResolutionEnum.SevenHundredTwentyHDEnum
    else -> VideoResolutionEnum.FourHundredEightySDEnum
}
