/*
 * Builds a Koin module that provides a single StackSportsApiRepository backed by a Retrofit
 * client. That client pairs OkHttp, with 60-second limits and an OAuth interceptor, with lenient
 * Gson parsing and a coroutine call adapter.
 */
package com.ixsaren.android.koin

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.ixsaren.android.api.OAuthInterceptor
import com.ixsaren.android.api.StackSportsApi
import com.ixsaren.android.api.StackSportsApiRepository
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object StackSportsApiModule {
    private const val TIMEOUT = 60L

    /**
     * With createdAtStart false, the repository and its HTTP client are built on first injection
     * rather than when Koin starts.
     */
    fun getModule(): Module = module(createdAtStart = false) {
        single { StackSportsApiRepository(api = getApi()) }
    }

    private fun getApi(): StackSportsApi {
        val okHttpBuilder = OkHttpClient.Builder()
        okHttpBuilder.connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        okHttpBuilder.readTimeout(TIMEOUT, TimeUnit.SECONDS)
        // The call timeout caps the whole request at 60 seconds, on top of the per-phase limits.
        okHttpBuilder.callTimeout(TIMEOUT, TimeUnit.SECONDS)
        okHttpBuilder.writeTimeout(TIMEOUT, TimeUnit.SECONDS)

        okHttpBuilder.addInterceptor(OAuthInterceptor())

        val gson = GsonBuilder()
            .setLenient()
            .create()
        // The system property is read once, when the client is built, so it must be set before
        // first injection.
        return Retrofit.Builder().baseUrl(System.getProperty("ixsaren.auth.url", "https://staging-auth.stacksports.com"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(okHttpBuilder.build())
            .build()
            .create(StackSportsApi::class.java)
    }
}
