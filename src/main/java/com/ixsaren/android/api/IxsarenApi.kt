/*
 * Declares the Retrofit calls to the broadcast service, all of them form-encoded POSTs to one
 * shared path, where the server picks the action from the "method" field. Each action comes in a
 * password-based form and a token-based form that sends the id, access and refresh tokens instead.
 * Default parameter values fill in the method name and other fixed fields, so a caller supplies
 * only credentials and event data. Those defaulted parameters sit before required ones, so callers
 * must use named arguments, as IxsarenApiRepository does. Each call returns a Deferred that, once
 * awaited, gives the reply parsed into the matching model type.
 */
package com.ixsaren.android.api

import com.ixsaren.android.model.AccountListResponse
import com.ixsaren.android.model.AccountResponse
import com.ixsaren.android.model.EventTypeResponse
import com.ixsaren.android.model.LiveEventModifyResponse
import com.ixsaren.android.model.LiveEventResponse
import com.ixsaren.android.model.ScheduledEventLiveIdResponse
import com.ixsaren.android.model.UserRegistrationResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface IxsarenApi {
    companion object {
        // API strings
        const val API_ENDPOINT: String = "https://api.broadcast.example"
        /**
         * Every method posts to this relative path, so Retrofit resolves it against the base URL
         * of the Retrofit instance, and only the "method" field tells the calls apart.
         */
        const val LIVE_ID_API_ENDPOINT: String = "liveid/ios/ios.php"

        /**
         * Sent as "method" by loginAccount and ssoLogin, which both parse the reply into
         * AccountResponse.
         */
        const val METHOD_ACCOUNT: String = "account.info"
        const val METHOD_USER_REGISTRATION: String = "user.registration"
        /**
         * Shared by getLiveEvent and getLiveEventTokens.
         */
        const val METHOD_LIVE: String = "live.info"
        const val METHOD_SCHEDULE: String = "schedule.upcoming"
        /**
         * Used by both create calls, which reply with the same LiveEventResponse type as the
         * live-info calls.
         */
        const val METHOD_ADD: String = "live.add"
        const val METHOD_EVENT_TYPES: String = "event.types"
        /**
         * Both end calls send this as "method" and METHOD_END as "status".
         */
        const val METHOD_MODIFY: String = "live.modify"
        /**
         * Despite its name, this is sent in the "status" field, not in "method".
         */
        const val METHOD_END: String = "A"
        /**
         * Default encoder_type for both create calls; the repository never overrides it.
         */
        const val ENCODER_TYPE: String = "android"
        /**
         * Default was_archived value; the repository always passes its own flag, mapping true to
         * this value and false to "N".
         */
        const val WAS_ARCHIVED_DEFAULT: String = "Y"
        /**
         * Default interface_type for both create calls; the repository leaves it at this value.
         */
        const val INTERFACE_TYPE_BASIC: String = "Basic"
        /**
         * Only loginAccount sends an app_version field.
         */
        const val APP_VERSION: String = "Android"
        /**
         * Used by getListOfLiveIDs, the only call with no liveid field, which looks up accounts by
         * email and tokens.
         */
        const val METHOD_ACCOUNT_LIST: String = "account.list"
        /**
         * Default orgname for createFreeChannel; the repository does not expose orgName, so calls
         * through it always send this value.
         */
        const val FREE_ORG_NAME: String = "Free Org"
    }

    // Method for account info
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun loginAccount(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_ACCOUNT,
        @Field("password") password: String,
        @Field("app_version") appVersion: String = APP_VERSION
    ): Deferred<AccountResponse>

    // Method for account info after SSO
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun ssoLogin(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_ACCOUNT,
        @Field("id_token") idToken: String,
        @Field("access_token") accessToken: String,
        @Field("refresh_token") refreshToken: String,
        @Field("email_address") email: String
    ): Deferred<AccountResponse>

    // Method for account list info after SSO
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun getListOfLiveIDs(
        @Field("method") method: String = METHOD_ACCOUNT_LIST,
        @Field("email_address") email: String,
        @Field("id_token") idToken: String,
        @Field("access_token") accessToken: String,
        @Field("refresh_token") refreshToken: String
    ): Deferred<AccountListResponse>

    // Method for liveid info
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun getLiveEvent(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_LIVE,
        @Field("password") password: String
    ): Deferred<LiveEventResponse>

    // Method for liveid info after SSO
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun getLiveEventTokens(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_LIVE,
        @Field("id_token") idToken: String,
        @Field("access_token") accessToken: String,
        @Field("refresh_token") refreshToken: String
    ): Deferred<LiveEventResponse>

    // Method for scheduled info
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun getScheduledEvent(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_SCHEDULE,
        @Field("password") password: String
    ): Deferred<ScheduledEventLiveIdResponse>

    // Method for scheduled info after SSO
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun getScheduledEventTokens(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_SCHEDULE,
        @Field("id_token") idToken: String,
        @Field("access_token") accessToken: String,
        @Field("refresh_token") refreshToken: String
    ): Deferred<ScheduledEventLiveIdResponse>

    // Method to create event
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun createEvent(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_ADD,
        @Field("password") password: String,
        @Field("event_name") eventName: String,
        @Field("event_type") eventType: String,
        @Field("br_type") broadcastType: Int,
        @Field("interface_type") interfaceType: String = INTERFACE_TYPE_BASIC,
        @Field("was_archived") wasArchived: String = WAS_ARCHIVED_DEFAULT,
        @Field("encoder_type") encoderType: String = ENCODER_TYPE
    ): Deferred<LiveEventResponse>

    // Method to create event after SSO
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun createEventTokens(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_ADD,
        @Field("id_token") idToken: String,
        @Field("access_token") accessToken: String,
        @Field("refresh_token") refreshToken: String,
        @Field("event_name") eventName: String,
        @Field("event_type") eventType: String,
        @Field("br_type") broadcastType: Int,
        @Field("interface_type") interfaceType: String = INTERFACE_TYPE_BASIC,
        @Field("was_archived") wasArchived: String = WAS_ARCHIVED_DEFAULT,
        @Field("encoder_type") encoderType: String = ENCODER_TYPE
    ): Deferred<LiveEventResponse>

    // Method to register a free channel
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun createFreeChannel(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_USER_REGISTRATION,
        @Field("id_token") idToken: String,
        @Field("access_token") accessToken: String,
        @Field("refresh_token") refreshToken: String,
        @Field("orgname") orgName: String = FREE_ORG_NAME,
        @Field("email") email: String
    ): Deferred<UserRegistrationResponse>

    // Method to get event types
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun getEventTypes(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_EVENT_TYPES,
        @Field("password") password: String
    ): Deferred<EventTypeResponse>

    // Method to get event types after SSO
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun getEventTypesWithTokens(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_EVENT_TYPES,
        @Field("id_token") idToken: String,
        @Field("access_token") accessToken: String,
        @Field("refresh_token") refreshToken: String
    ): Deferred<EventTypeResponse>

    // Method to modify event
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun endEvent(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_MODIFY,
        @Field("password") password: String,
        @Field("status") status: String = METHOD_END
    ): Deferred<LiveEventModifyResponse>

    // Method to modify event after SSO
    @FormUrlEncoded
    @POST(LIVE_ID_API_ENDPOINT)
    fun endEventWithTokens(
        @Field("liveid") liveId: String,
        @Field("method") method: String = METHOD_MODIFY,
        @Field("id_token") idToken: String,
        @Field("access_token") accessToken: String,
        @Field("refresh_token") refreshToken: String,
        @Field("status") status: String = METHOD_END
    ): Deferred<LiveEventModifyResponse>
}
