/*
 * Defines the contract between the event-creation screen and its presenter. The two create calls
 * take the same event fields and differ only in credentials: a password, or id, access and refresh
 * tokens. The View side receives the created event with its login mode, and reloads the
 * broadcast-type options.
 */
package com.ixsaren.android.ui.events

import android.content.Context

import com.ixsaren.android.contract.BasePresenterContract
import com.ixsaren.android.contract.BaseViewContract
import com.ixsaren.android.enum_.BroadcastTypeEnum
import com.ixsaren.android.model.Event

interface CreateEventContract {

    interface Presenter : BasePresenterContract<View> {
        fun createEvent(
            context: Context,
            liveId: String,
            password: String,
            broadcastType: BroadcastTypeEnum,
            eventType: String,
            eventName: String,
            shouldArchive: Boolean
        )

        fun createEventTokens(
            context: Context,
            liveId: String,
            idToken: String,
            accessToken: String,
            refreshToken: String,
            broadcastType: BroadcastTypeEnum,
            eventType: String,
            eventName: String,
            shouldArchive: Boolean
        )
    }

    interface View : BaseViewContract {
        fun sendToBroadcast(event: Event, isSSO: Boolean)
        fun loadAccountFields()
    }
}
