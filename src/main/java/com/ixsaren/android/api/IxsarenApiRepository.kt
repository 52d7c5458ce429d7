/*
 * Wraps IxsarenApi so callers pass only their own values, given by name so that the interface
 * defaults supply the method name and fixed fields. It also turns the BroadcastTypeEnum into its
 * Int value and the Boolean archive flag into the string the server expects. Every method returns
 * the Deferred unawaited, so awaiting it and handling network or parsing failures is left to the
 * caller.
 */
package com.ixsaren.android.api

import com.ixsaren.android.enum_.BroadcastTypeEnum
import com.ixsaren.android.model.AccountListResponse
import com.ixsaren.android.model.AccountResponse
import com.ixsaren.android.model.EventTypeResponse
import com.ixsaren.android.model.LiveEventModifyResponse
import com.ixsaren.android.model.LiveEventResponse
import com.ixsaren.android.model.ScheduledEventLiveIdResponse
import com.ixsaren.android.model.UserRegistrationResponse
import kotlinx.coroutines.Deferred

/**
 * Holds no state besides the injected api, so every call is a single pass-through request.
 */
class IxsarenApiRepository(private val api: IxsarenApi) {
    /**
     * The interface also fills in app_version here, which no other call sends.
     */
    fun loginAccount(liveId: String, password: String): Deferred<AccountResponse> {
        return api.loginAccount(
            liveId = liveId,
            password = password
        )
    }

    /**
     * Password-based; the token-based variant is getLiveEventTokens.
     */
    fun getLiveEvent(liveId: String, password: String): Deferred<LiveEventResponse> {
        return api.getLiveEvent(
                liveId = liveId,
                password = password
        )
    }

    fun getScheduledEvent(liveId: String, password: String): Deferred<ScheduledEventLiveIdResponse> {
        return api.getScheduledEvent(
                liveId = liveId,
                password = password
        )
    }

    /**
     * The enum's value becomes the Int br_type field, and shouldArchive becomes "Y" or "N" through
     * wasArchived; interface_type and encoder_type keep their defaults.
     */
    fun createEvent(liveId: String, password: String, eventName: String,  eventType: String, broadcastType: BroadcastTypeEnum, shouldArchive: Boolean) : Deferred<LiveEventResponse> {
        return api.createEvent(liveId = liveId, password = password, eventName = eventName, eventType = eventType, broadcastType = broadcastType.value,
            wasArchived = wasArchived(shouldArchive))
    }

    /**
     * Password-based; the token-based variant is getEventTypesTokens.
     */
    fun getEventTypes(liveId: String, password: String): Deferred<EventTypeResponse> {
        return api.getEventTypes(
            liveId = liveId,
            password = password
        )
    }

    /**
     * The interface supplies both the modify method and the METHOD_END status, so the caller names
     * only the event and the password.
     */
    fun endEvent(liveId: String, password: String): Deferred<LiveEventModifyResponse> {
        return api.endEvent(
            liveId = liveId,
            password = password
        )
    }

    /**
     * Takes no liveId, because the request is keyed by email and the three tokens.
     */
    fun getListOfLiveIDs(email: String, idToken: String, accessToken: String, refreshToken: String): Deferred<AccountListResponse> {
        return api.getListOfLiveIDs(
            email = email,
            idToken = idToken,
            accessToken = accessToken,
            refreshToken = refreshToken
        )
    }

    fun ssoLogin(liveId: String, idToken: String, accessToken: String, refreshToken: String, email: String): Deferred<AccountResponse> {
        return api.ssoLogin(
            liveId = liveId,
            idToken = idToken,
            accessToken = accessToken,
            refreshToken = refreshToken,
            email = email
        )
    }

    /**
     * This forwards to getEventTypesWithTokens, since the names differ between the two layers.
     */
    fun getEventTypesTokens(liveId: String, idToken: String, accessToken: String, refreshToken: String): Deferred<EventTypeResponse> {
        return api.getEventTypesWithTokens(
            liveId = liveId,
            idToken = idToken,
            accessToken = accessToken,
            refreshToken = refreshToken
        )
    }

    /**
     * Here email comes before refreshToken, unlike in the interface; the named arguments keep each
     * value on its own field.
     */
    fun createFreeChannel(liveId: String, idToken: String, accessToken: String, email: String, refreshToken: String): Deferred<UserRegistrationResponse> {
        return api.createFreeChannel(
            liveId = liveId,
            idToken = idToken,
            accessToken = accessToken,
            refreshToken = refreshToken,
            email = email
        )
    }

    /**
     * This is the token form of endEvent, with the same method and status defaults.
     */
    fun endEventWithTokens(liveId: String, idToken: String, accessToken: String,  refreshToken: String): Deferred<LiveEventModifyResponse> {
        return api.endEventWithTokens(
            liveId = liveId,
            idToken = idToken,
            accessToken = accessToken,
            refreshToken = refreshToken
        )
    }

    fun getScheduledEventTokens(liveId: String, idToken: String, accessToken: String,  refreshToken: String): Deferred<ScheduledEventLiveIdResponse> {
        return api.getScheduledEventTokens(
            liveId = liveId,
            idToken = idToken,
            accessToken = accessToken,
            refreshToken = refreshToken
        )
    }

    fun getLiveEventTokens(liveId: String, idToken: String, accessToken: String,  refreshToken: String): Deferred<LiveEventResponse> {
        return api.getLiveEventTokens(
            liveId = liveId,
            idToken = idToken,
            accessToken = accessToken,
            refreshToken = refreshToken
        )
    }

    /**
     * In this signature refreshToken comes after broadcastType, unlike the other token methods, so
     * positional callers must follow this order.
     */
    fun createEventTokens(liveId: String, idToken: String, accessToken: String, eventName: String, eventType: String, broadcastType: BroadcastTypeEnum,
                          refreshToken: String, shouldArchive: Boolean): Deferred<LiveEventResponse> {
        return api.createEventTokens(
            liveId = liveId,
            idToken = idToken,
            accessToken = accessToken,
            refreshToken = refreshToken,
            eventName = eventName,
            eventType = eventType,
            broadcastType = broadcastType.value,
            wasArchived = wasArchived(shouldArchive)
        )
    }

    /**
     * For example, true yields WAS_ARCHIVED_DEFAULT ("Y") and false yields "N", so the interface
     * default takes effect only when the api is called directly.
     */
    private fun wasArchived(shouldArchive: Boolean) = if (shouldArchive) IxsarenApi.WAS_ARCHIVED_DEFAULT else "N"
}
