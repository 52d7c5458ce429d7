/*
 * Calls proceed once with the unchanged request and returns its response untouched; any exception
 * from later links passes straight through.
 */
package com.ixsaren.android.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor of the StackSports client. The OAuth token travels in each call's own Authorization
 * header ("Bearer " + idToken, see StackSportsApi.getEmail and LoginPresenter.handleSSO), so the
 * request goes on as the call built it.
 */
class OAuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
