/*
 * Creates events from a screen. Each create call launches a coroutine on the main dispatcher under
 * a Job owned by the presenter. The coroutine gets a deferred response from the API repository on
 * the IO dispatcher and awaits it while the view shows progress. It then hands the new event to
 * the view for broadcasting or shows a failure message. The token path can call itself again with
 * refreshed tokens. onViewCreated must run before any create call, because it creates the Job that
 * the coroutine context reads.
 */
package com.ixsaren.android.ui.events

import android.content.Context

import com.ixsaren.android.api.IxsarenApiRepository
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.app.IxsarenApp
import com.ixsaren.android.contract.BasePresenter
import com.ixsaren.android.enum_.BroadcastTypeEnum
import com.ixsaren.android.utils.Utility
import com.ixsaren.android.utils.isResponseSuccessful
import com.ixsaren.android.utils.isTokenExpired

import java.lang.ref.SoftReference

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The view is held through a SoftReference in weakView, so each create call does nothing once that
 * reference is cleared.
 */
class CreateEventPresenter(private val apiService: IxsarenApiRepository, private val datastore:
Datastore) : BasePresenter<CreateEventContract.View>(), CreateEventContract.Presenter, CoroutineScope {

    /**
     * This is only set in onViewCreated, and reading coroutineContext before then throws because
     * the lateinit field is unset.
     */
    private lateinit var job: Job
    /**
     * Adding job lets onDestroy cancel every coroutine launched here, and Main keeps view updates
     * on the UI thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onViewCreated(view: CreateEventContract.View) {
        weakView = SoftReference(view)
        job = Job()
        weakView.get().also {
            // This runs right after the Job exists, so the view can fill its account fields before
            // any create call.
            view.loadAccountFields()
        }
    }


    override fun createEvent(context: Context, liveId: String, password: String,
                             broadcastType: BroadcastTypeEnum, eventType: String,
                             eventName: String, shouldArchive: Boolean) {
        // presenterView is captured here and strongly held for the whole coroutine, even if the
        // soft reference is cleared meanwhile.
        weakView.get()?.also { presenterView ->
            launch {
                try {
                    // The IO block only obtains the deferred result, and the wait happens at
                    // await, which suspends without blocking the main thread.
                    val responseAsyncDeferred = withContext(Dispatchers.IO) {
                        apiService.createEvent(liveId, password, eventName, eventType, broadcastType, shouldArchive)
                    }
                    presenterView.toggleProgress(true)
                    val response = responseAsyncDeferred.await()
                    presenterView.toggleProgress(false)
                    // Both checks must pass, so a successful status with a null event still shows
                    // the failure message.
                    if (response.status.isResponseSuccessful(context) && response.event != null) {
                        response.event?.also {
                            // The flag is false for the password path, while the token path passes
                            // true.
                            presenterView.sendToBroadcast(it, false)
                        }
                    } else {
                        presenterView.showMessage("Failed to create event.")
                    }
                } catch (ex: Exception) {
                    IxsarenApp.logThrowable(ex)
                    presenterView.toggleProgress(false)
                    presenterView.showMessage(null)
                }
            }
        }
    }

    override fun createEventTokens(context: Context, liveId: String, idToken: String,
                                   accessToken: String, refreshToken: String,
                                   broadcastType: BroadcastTypeEnum, eventType: String,
                                   eventName: String, shouldArchive: Boolean) {
        weakView.get()?.also { presenterView ->
            launch {
                try {
                    val responseAsyncDeferred = withContext(Dispatchers.IO) {
                        apiService.createEventTokens(liveId, idToken, accessToken, eventName, eventType,
                                broadcastType, refreshToken, shouldArchive)
                    }
                    presenterView.toggleProgress(true)
                    val response = responseAsyncDeferred.await()
                    presenterView.toggleProgress(false)
                    // Cases go in order: success with an event, then token expiry, then any other
                    // status as a failure.
                    if (response.status.isResponseSuccessful(context) && response.event != null) {
                        // Send to broadcast
                        response.event?.also {
                            presenterView.sendToBroadcast(it, true)
                        }
                    } else if (response.status.isTokenExpired(context) == true) {
                        // Retry with the refreshed tokens
                        response.refreshResponse?.also { refreshResponse ->
                            val tokens = Utility.getRefreshedIdTokenAndAccessToken(refreshResponse, datastore)
                            // Retries through a new launch with the refreshed id and access tokens
                            // but the same refresh token, repeating while the server reports
                            // expiry and supplies a refresh response. If no refresh response comes
                            // back, the failure is shown; progress is already off.
                            createEventTokens(context, liveId, tokens.first, tokens.second,
                                    refreshToken, broadcastType, eventType, eventName, shouldArchive)
                        } ?: presenterView.showMessage("Failed to create event.")
                    } else {
                        presenterView.showMessage("Failed to create event.")
                    }
                } catch (ex: Exception) {
                    IxsarenApp.logThrowable(ex)
                    // Progress is switched off here as well, since an exception from await skips
                    // the earlier toggle.
                    presenterView.toggleProgress(false)
                    presenterView.showMessage(null)
                }
            }
        }
    }

    /**
     * Nothing happens on resume or pause, so running requests continue until onDestroy.
     */
    override fun onResume() {}

    override fun onPause() {}

    override fun onDestroy() {
        // This cancels all launched coroutines, including retries, and later launches on this
        // cancelled job are cancelled at once.
        job.cancel()
    }

}
