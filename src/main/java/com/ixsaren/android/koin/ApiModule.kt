/*
 * Builds the Koin module that supplies one shared IxsarenApiRepository. Its Retrofit client is
 * created only when that singleton is first resolved. getApi sets equal OkHttp timeouts and reads
 * the base URL from a system property, falling back to a default. Responses are parsed as XML, and
 * calls are adapted for coroutines.
 */
package com.ixsaren.android.koin

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.ixsaren.android.api.IxsarenApi
import com.ixsaren.android.api.IxsarenApiRepository
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.dsl.module
import org.simpleframework.xml.convert.AnnotationStrategy
import org.simpleframework.xml.core.Persister
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import java.util.concurrent.TimeUnit

object ApiModule {
    /**
     * Measured in seconds and applied to all four timeouts below.
     */
    private const val TIMEOUT = 60L

    fun getModule(): Module =
        module {
            // getApi runs inside the factory lambda, so the network stack is built lazily and
            // exactly once.
            single { IxsarenApiRepository(getApi()) }
        }

    private fun getApi(): IxsarenApi {
        val client = OkHttpClient.Builder().apply {
            connectTimeout(TIMEOUT, TimeUnit.SECONDS)
            readTimeout(TIMEOUT, TimeUnit.SECONDS)
            // Unlike the others, this one bounds the whole call from start to finish.
            callTimeout(TIMEOUT, TimeUnit.SECONDS)
            writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        }

        // Non-strict parsing skips XML elements that have no matching field instead of failing.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("ixsaren.api.url", "https://api.broadcast-service.example"))
            .addConverterFactory(SimpleXmlConverterFactory.createNonStrict(Persister(AnnotationStrategy())))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(client.build())
            .build()
            .create(IxsarenApi::class.java)
    }
}
