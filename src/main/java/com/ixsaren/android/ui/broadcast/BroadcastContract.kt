/*
 * Declares the view and presenter contracts for the broadcast screen. The presenter declares
 * operations to fetch a live event, end it, and load event types. The view receives the outcomes:
 * permission to broadcast, prompts to pick a scheduled event or end one, deletion notices, and
 * end-progress toggles. Each presenter operation has a password form and a token form that takes
 * id, access and refresh tokens.
 */
package com.ixsaren.android.ui.broadcast

import android.content.Context

import com.ixsaren.android.contract.BasePresenterContract
import com.ixsaren.android.contract.BaseViewContract
import com.ixsaren.android.model.Event
import com.ixsaren.android.model.ScheduledEvent

interface BroadcastContract {
    interface View: BaseViewContract {
        fun allowUserToBroadcast(event: Event)
        fun askStartScheduledOrNew(events: List<ScheduledEvent>)
        fun askStartBroadcastOrEnd(event: Event)
        fun loadExternalData()
        fun displayEventDeleted()
        fun toggleProgressEndingEvent(isInProgress: Boolean)
        fun eventEnded()
        fun startCreateEventScreen(isSSO: Boolean)
    }
    interface Presenter: BasePresenterContract<View> {
        /**
         * poll defaults to false, so callers may omit it; the token form keeps the same default.
         */
        fun getLiveEvent(context: Context, liveId: String, password: String, poll: Boolean = false)
        fun getLiveEventTokens(context: Context, liveId: String, idToken: String, accessToken: String, refreshToken: String, poll: Boolean = false)
        fun endEvent(context: Context, liveId: String, password: String)
        fun endEventWithTokens(context: Context, liveId: String, idToken: String, accessToken: String, refreshToken: String)
        /**
         * Takes the concrete BroadcastServiceActivity rather than a Context, unlike the other
         * operations.
         */
        fun getEventTypes(broadcastServiceActivity: BroadcastServiceActivity, authLiveId: String, authLivePw: String)
        fun getEventTypesTokens(broadcastServiceActivity: BroadcastServiceActivity, authLiveId: String, idToken: String, accessToken: String, refreshToken: String)
    }
}
