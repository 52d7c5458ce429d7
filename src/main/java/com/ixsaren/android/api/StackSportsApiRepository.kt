/*
 * Passes the token through unchanged, so callers must supply the full Authorization header value.
 */
package com.ixsaren.android.api

import com.ixsaren.android.model.MeResponse
import kotlinx.coroutines.Deferred

class StackSportsApiRepository(private val api: StackSportsApi) {
    fun getEmail(token: String): Deferred<MeResponse> {
        return api.getEmail(token)
    }
}
