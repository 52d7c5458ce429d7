/*
 * Declares one Retrofit GET to the profile path, which sends the caller's Authorization header and
 * parses the reply into MeResponse.
 */
package com.ixsaren.android.api

import com.ixsaren.android.model.MeResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Header

interface StackSportsApi {
    companion object {
        // API strings
        const val API_ENDPOINT: String = "https://staging-auth.partner.example"
        /**
         * Relative path, resolved against the Retrofit base URL.
         */
        const val ME_METHOD: String = "api/me"
    }

    // Method to get the signed-in user's email
    @GET(ME_METHOD)
    fun getEmail(@Header("Authorization") token: String): Deferred<MeResponse>
}
