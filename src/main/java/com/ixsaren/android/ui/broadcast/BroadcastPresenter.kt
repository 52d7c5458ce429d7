/*
 * Presenter for the broadcast screen that fetches live and scheduled events, ends events and loads
 * event types through the API repository, then passes each result to the view. There are two
 * request families: one authenticated with a live id and password, and one with id, access and
 * refresh tokens. On token expiry, the token family gets fresh tokens from the refresh response
 * and calls itself again. Every request runs in a coroutine launched on this presenter's scope,
 * which is bound to the job created in onViewCreated, so onViewCreated must run before any request
 * method or onDestroy.
 */
package com.ixsaren.android.ui.broadcast

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import com.ixsaren.android.R
import com.ixsaren.android.api.IxsarenApiRepository
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.app.IxsarenApp
import com.ixsaren.android.app.VolatileStore
import com.ixsaren.android.contract.BasePresenter
import com.ixsaren.android.utils.Utility
import com.ixsaren.android.utils.isResponseSuccessful
import com.ixsaren.android.utils.isTokenExpired
import com.ixsaren.android.utils.withWebHost

import java.lang.ref.SoftReference

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own CoroutineScope, so each bare launch below starts on the main thread under the
 * current job.
 */
class BroadcastPresenter(val apiService: IxsarenApiRepository, val datastore: Datastore) : BasePresenter<BroadcastContract.View>(),BroadcastContract.Presenter,
    CoroutineScope {

    /**
     * Created only in onViewCreated; any read before that, including through coroutineContext or
     * onDestroy, throws UninitializedPropertyAccessException.
     */
    private lateinit var job: Job


    /**
     * Rebuilt on every access, so coroutines launched after onViewCreated replaces the job attach
     * to the new one.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onPause() {

    }

    override fun onResume() {

    }

    override fun onDestroy() {
        // Cancels every coroutine launched through this scope, so pending requests stop before
        // their results reach the view.
        job.cancel()
    }

    /**
     * The view is stored and the job is created before loadExternalData, because that call may
     * start requests that need both.
     */
    override fun onViewCreated(view: BroadcastContract.View) {
        weakView = SoftReference(view)
        job = Job()
        weakView.get()?.loadExternalData()
    }


    /**
     * Does nothing once the view is no longer referenced; reason is normally the server's
     * errorReason from a failed end-event request.
     */
    fun displayLiveEventErrorDialog(context: Context, reason:String? =null){
        weakView.get()?.let{ view->
            AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(reason)
                .setPositiveButton(R.string.btn_ok) { dialogInterface, i ->
                    dialogInterface.dismiss()
                }
                .setNegativeButton(R.string.btn_manage_events) { dialogInterface, i ->
                    dialogInterface.dismiss()
                    // The dialog is closed first, then the management portal is opened in a
                    // browser.
                    openManagementPortal(context)
                }
                .show()
        }
    }

    /**
     * Builds the portal address from a string resource passed through withWebHost and opens it
     * with an ACTION_VIEW intent on the given context.
     */
    private fun openManagementPortal(context: Context){
        weakView.get()?.let{ view->
            val uri = Uri.parse(
                context.getString(
                    R.string.url_management_portal
                ).withWebHost()
            )
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)
        }
    }

    /**
     * With poll false, this drives the choice screen: a live event asks to continue or end it,
     * otherwise scheduled events are offered, and failing both the create-event screen opens. With
     * poll true, success is only logged and failure reports the event ended.
     */
    override fun getLiveEvent(context: Context, liveId: String, password: String, poll: Boolean) {

        weakView.get()?.let {view->
            launch {
                try {
                    // The IO block only starts the request and returns its Deferred; awaiting
                    // happens back on the main thread in run, so view calls here are on the UI
                    // thread.
                    val response = withContext(Dispatchers.IO) {
                        apiService.getLiveEvent(liveId, password)
                    }.run {
                        // Progress is shown just before suspending on await, so it stays up for
                        // the whole network wait.
                        view.toggleProgress(true)
                        await()
                    }
                    // Success needs both an accepted status and a non-null event; a successful
                    // status with no event falls into the else branch like any failure.
                    if (response.status.isResponseSuccessful(context) && response.event!=null) {
                        view.toggleProgress(false)
                        // When polling, a live event needs no other UI change and is only logged.
                        if (poll) {
                            IxsarenApp.log("event: ${response.event}")
                        } else {
                            view.askStartBroadcastOrEnd(response.event!!)
                        }
                    } else {
                        if (poll) {
                            view.eventEnded()
                        } else {
                            // This second response shadows the first; a missing scheduled list and
                            // a failed status both lead to the create screen with false, the
                            // password flow's flag.
                            val response = withContext(Dispatchers.IO) {
                                apiService.getScheduledEvent(liveId, password)
                            }.await()
                            view.toggleProgress(false)
                            if (response.status.isResponseSuccessful(context) && response.scheduledEvents!=null) {
                                view.askStartScheduledOrNew(response.scheduledEvents!!)
                            } else
                                view.startCreateEventScreen(false)
                        }
                    }

                } catch (e: Exception) {
                    // Any exception from either request hides progress and shows the default
                    // message, whatever step failed.
                    IxsarenApp.logThrowable(e)
                    view.toggleProgress(false)
                    view.showMessage(null)
                }
            }
        }
    }

    /**
     * Unlike the fetch methods, this shows no progress; a rejected request opens the error dialog
     * with the server's reason and a link to manage events.
     */
    override fun endEvent(context: Context, liveId: String, password: String) {
        weakView.get()?.let { view->
            launch {
                try {
                    withContext(Dispatchers.IO) {
                        apiService.endEvent(liveId, password)
                    }.run {
                        await().apply {
                            if (status.isResponseSuccessful(context)) {
                                view.displayEventDeleted()
                            } else{
                                displayLiveEventErrorDialog(context, errorReason)
                            }
                        }
                    }
                } catch (e: Exception) {
                    IxsarenApp.logThrowable(e)
                    view.showMessage(null)
                }
            }
        }
    }

    /**
     * Only a successful, non-empty list replaces VolatileStore.types; an empty or failed reply is
     * logged and leaves the stored types unchanged, and the view hears only about exceptions.
     */
    override fun getEventTypes(broadcastServiceActivity: BroadcastServiceActivity, authLiveId: String, authLivePw: String) {
        weakView.get()?.let {view->
            launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        apiService.getEventTypes(authLiveId, authLivePw)
                    }.run {
                        await()
                    }
                    if (response.status.isResponseSuccessful(broadcastServiceActivity) && response.eventTypes !=null && response.eventTypes!!.size>0) {

                        VolatileStore.types = response.eventTypes
                    } else {
                        IxsarenApp.log("Failed to fetch event types")
                    }

                } catch (e: Exception) {
                    IxsarenApp.logThrowable(e)
                    view.showMessage(null)
                }
            }
        }
    }

    /**
     * Same as getEventTypes, but an expired token triggers a refresh and a fresh call with the new
     * tokens; if the reply carries no refresh response, nothing else happens.
     */
    override fun getEventTypesTokens(
        broadcastServiceActivity: BroadcastServiceActivity,
        authLiveId: String,
        idToken: String,
        accessToken: String,
        refreshToken: String
    ) {
        weakView.get()?.let {view->
            launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        apiService.getEventTypesTokens(authLiveId, idToken, accessToken, refreshToken)
                    }.run {
                        await()
                    }
                    if (response.status.isResponseSuccessful(broadcastServiceActivity) && response.eventTypes !=null && response.eventTypes!!.size>0) {
                        VolatileStore.types = response.eventTypes
                    } else if(response.status.isTokenExpired(broadcastServiceActivity) == true){
                        response.refreshResponse?.let {
                            // The pair's first value is passed on as the id token and the second
                            // as the access token, while the original refresh token is reused.
                            val newTokens = Utility.getRefreshedIdTokenAndAccessToken(it, datastore)
                            // Each retry launches its own coroutine and repeats every check, so a
                            // reply that again reports expiry refreshes again.
                            getEventTypesTokens(broadcastServiceActivity,authLiveId, newTokens.first, newTokens.second, refreshToken)
                        }
                    } else{
                        IxsarenApp.log("Failed to fetch event types")
                    }
                } catch (e: Exception) {
                    IxsarenApp.logThrowable(e)
                    view.showMessage(null)
                }
            }
        }
    }

    /**
     * Token version of endEvent: success reports deletion, expiry refreshes tokens and calls this
     * again, and any other failure shows the error dialog.
     */
    override fun endEventWithTokens(context: Context, liveId: String, idToken: String, accessToken: String, refreshToken: String) {
        weakView.get()?.let { view->
            launch {
                try {
                    withContext(Dispatchers.IO) {
                        apiService.endEventWithTokens(liveId, idToken, accessToken, refreshToken)
                    }.run {
                        await().apply {
                            if (status.isResponseSuccessful(context)) {
                                view.displayEventDeleted()
                            } else if(status.isTokenExpired(context) == true){
                                refreshResponse?.let {
                                    val newTokens = Utility.getRefreshedIdTokenAndAccessToken(it, datastore)
                                    // If refreshResponse is null, the expired case ends silently,
                                    // with no dialog or message.
                                    endEventWithTokens(context, liveId, newTokens.first, newTokens.second, refreshToken)
                                }
                            } else{
                                displayLiveEventErrorDialog(context, errorReason)
                            }
                        }
                    }
                } catch (e: Exception) {
                    IxsarenApp.logThrowable(e)
                    view.showMessage(null)
                }
            }
        }
    }

    /**
     * Token version of getLiveEvent with the same poll behaviour. It passes true, not false, to
     * startCreateEventScreen, and handles an expired token by refreshing and calling itself again
     * before any poll or scheduled-event logic runs.
     */
    override fun getLiveEventTokens(
        context: Context,
        liveId: String,
        idToken: String,
        accessToken: String,
        refreshToken: String,
        poll: Boolean
    ) {

        weakView.get()?.let { view ->
            launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        apiService.getLiveEventTokens(liveId, idToken, accessToken, refreshToken)
                    }.run {
                        // When this call is a retry after a refresh, progress is already shown;
                        // showing it again keeps it up until the retried request finishes.
                        view.toggleProgress(true)
                        await()
                    }
                    if (response.status.isResponseSuccessful(context) && response.event!=null) {
                        view.toggleProgress(false)
                        if (poll) {
                            IxsarenApp.log("event: ${response.event}")
                        } else {
                            view.askStartBroadcastOrEnd(response.event!!)
                        }
                    } else {
                        // Token expiry is checked before the poll branch, so polling also retries
                        // after a refresh. Without a refreshResponse the error is shown.
                        if (response.status.isTokenExpired(context) == true) {
                            response.refreshResponse?.let {
                                val newTokens = Utility.getRefreshedIdTokenAndAccessToken(it, datastore)
                                // The retry keeps the same poll flag, so a polling check stays a
                                // polling check after the refresh.
                                getLiveEventTokens(context, liveId, newTokens.first, newTokens.second, refreshToken, poll)
                            } ?: run {
                                view.toggleProgress(false)
                                view.showMessage(null)
                            }
                        } else {
                            if (poll) {
                                view.eventEnded()
                            } else {
                                // Reached only when the token was not reported expired, so the
                                // scheduled-event request reuses the tokens this call received.
                                val response = withContext(Dispatchers.IO) {
                                    apiService.getScheduledEventTokens(liveId, idToken, accessToken, refreshToken)
                                }.await()
                                view.toggleProgress(false)
                                // If this request fails or returns no list, the create screen
                                // opens with true, the token flow's flag.
                                if (response.status.isResponseSuccessful(context) && response.scheduledEvents!=null) {
                                    view.askStartScheduledOrNew(response.scheduledEvents!!)
                                } else
                                    view.startCreateEventScreen(true)
                            }
                        }
                    }

                } catch (e: Exception) {
                    IxsarenApp.logThrowable(e)
                    view.toggleProgress(false)
                    // As in getLiveEvent, progress is hidden here, because an exception can occur
                    // after it was shown.
                    view.showMessage(null)
                }
            }
        }
    }

}
