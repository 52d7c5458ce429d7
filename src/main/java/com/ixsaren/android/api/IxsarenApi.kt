package com.ixsaren.android.api

import com.ixsaren.android.model.AccountListResponse
import com.ixsaren.android.model.AccountResponse
import com.ixsaren.android.model.EventTypeResponse
import com.ixsaren.android.model.LiveEventModifyResponse
import com.ixsaren.android.model.LiveEventResponse
import com.ixsaren.android.model.ScheduledEventLiveIdResponse
import com.ixsaren.android.model.UserRegistrationResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Query

interface IxsarenApi {
    companion object {
        // API strings
        const val API_ENDPOINT: String = "https://api.broadcast.example"
        const val LIVE_ID_API_ENDPOINT: String = "liveid/ios/ios.php"

        const val METHOD_ACCOUNT: String = "account.info"
        const val METHOD_USER_REGISTRATION: String = "user.registration"
        const val METHOD_LIVE: String = "live.info"
        const val METHOD_SCHEDULE: String = "schedule.upcoming"
        const val METHOD_ADD: String = "live.add"
        const val METHOD_EVENT_TYPES: String = "event.types"
        const val METHOD_MODIFY: String = "live.modify"
        const val METHOD_END: String = "A"
        const val ENCODER_TYPE: String = "android"
        const val WAS_ARCHIVED_DEFAULT: String = "Y"
        const val INTERFACE_TYPE_BASIC: String = "Basic"
        const val APP_VERSION: String = "Android"
        const val METHOD_ACCOUNT_LIST: String = "account.list"
        const val FREE_ORG_NAME: String = "Free Org"
    }

    // Method for account info
    @GET(LIVE_ID_API_ENDPOINT)
    fun loginAccount(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_ACCOUNT,
        @Query("password") password: String,
        @Query("app_version") appVersion: String = APP_VERSION
    ): Deferred<AccountResponse>

    // Method for account info after SSO
    @GET(LIVE_ID_API_ENDPOINT)
    fun ssoLogin(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_ACCOUNT,
        @Query("id_token") idToken: String,
        @Query("access_token") accessToken: String,
        @Query("refresh_token") refreshToken: String,
        @Query("email_address") email: String
    ): Deferred<AccountResponse>

    // Method for account list info after SSO
    @GET(LIVE_ID_API_ENDPOINT)
    fun getListOfLiveIDs(
        @Query("method") method: String = METHOD_ACCOUNT_LIST,
        @Query("email_address") email: String,
        @Query("id_token") idToken: String,
        @Query("access_token") accessToken: String,
        @Query("refresh_token") refreshToken: String
    ): Deferred<AccountListResponse>

    // Method for liveid info
    @GET(LIVE_ID_API_ENDPOINT)
    fun getLiveEvent(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_LIVE,
        @Query("password") password: String
    ): Deferred<LiveEventResponse>

    // Method for liveid info after SSO
    @GET(LIVE_ID_API_ENDPOINT)
    fun getLiveEventTokens(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_LIVE,
        @Query("id_token") idToken: String,
        @Query("access_token") accessToken: String,
        @Query("refresh_token") refreshToken: String
    ): Deferred<LiveEventResponse>

    // Method for scheduled info
    @GET(LIVE_ID_API_ENDPOINT)
    fun getScheduledEvent(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_SCHEDULE,
        @Query("password") password: String
    ): Deferred<ScheduledEventLiveIdResponse>

    // Method for scheduled info after SSO
    @GET(LIVE_ID_API_ENDPOINT)
    fun getScheduledEventTokens(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_SCHEDULE,
        @Query("id_token") idToken: String,
        @Query("access_token") accessToken: String,
        @Query("refresh_token") refreshToken: String
    ): Deferred<ScheduledEventLiveIdResponse>

    // Method to create event
    @GET(LIVE_ID_API_ENDPOINT)
    fun createEvent(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_ADD,
        @Query("password") password: String,
        @Query("event_name") eventName: String,
        @Query("event_type") eventType: String,
        @Query("br_type") broadcastType: Int,
        @Query("interface_type") interfaceType: String = INTERFACE_TYPE_BASIC,
        @Query("was_archived") wasArchived: String = WAS_ARCHIVED_DEFAULT,
        @Query("encoder_type") encoderType: String = ENCODER_TYPE
    ): Deferred<LiveEventResponse>

    // Method to create event after SSO
    @GET(LIVE_ID_API_ENDPOINT)
    fun createEventTokens(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_ADD,
        @Query("id_token") idToken: String,
        @Query("access_token") accessToken: String,
        @Query("refresh_token") refreshToken: String,
        @Query("event_name") eventName: String,
        @Query("event_type") eventType: String,
        @Query("br_type") broadcastType: Int,
        @Query("interface_type") interfaceType: String = INTERFACE_TYPE_BASIC,
        @Query("was_archived") wasArchived: String = WAS_ARCHIVED_DEFAULT,
        @Query("encoder_type") encoderType: String = ENCODER_TYPE
    ): Deferred<LiveEventResponse>

    // Method to register a free channel
    @GET(LIVE_ID_API_ENDPOINT)
    fun createFreeChannel(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_USER_REGISTRATION,
        @Query("id_token") idToken: String,
        @Query("access_token") accessToken: String,
        @Query("refresh_token") refreshToken: String,
        @Query("orgname") orgName: String = FREE_ORG_NAME,
        @Query("email") email: String
    ): Deferred<UserRegistrationResponse>

    // Method to get event types
    @GET(LIVE_ID_API_ENDPOINT)
    fun getEventTypes(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_EVENT_TYPES,
        @Query("password") password: String
    ): Deferred<EventTypeResponse>

    // Method to get event types after SSO
    @GET(LIVE_ID_API_ENDPOINT)
    fun getEventTypesWithTokens(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_EVENT_TYPES,
        @Query("id_token") idToken: String,
        @Query("access_token") accessToken: String,
        @Query("refresh_token") refreshToken: String
    ): Deferred<EventTypeResponse>

    // Method to modify event
    @GET(LIVE_ID_API_ENDPOINT)
    fun endEvent(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_MODIFY,
        @Query("password") password: String,
        @Query("status") status: String = METHOD_END
    ): Deferred<LiveEventModifyResponse>

    // Method to modify event after SSO
    @GET(LIVE_ID_API_ENDPOINT)
    fun endEventWithTokens(
        @Query("liveid") liveId: String,
        @Query("method") method: String = METHOD_MODIFY,
        @Query("id_token") idToken: String,
        @Query("access_token") accessToken: String,
        @Query("refresh_token") refreshToken: String,
        @Query("status") status: String = METHOD_END
    ): Deferred<LiveEventModifyResponse>
}
