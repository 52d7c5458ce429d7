/*
 * Registers app-wide singletons: a Datastore over the default shared preferences, and a Gson whose
 * definition here satisfies the Datastore's get().
 */
package com.ixsaren.android.koin

import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.app.GsonAnnotationExclusionPolicy
import org.koin.android.ext.koin.androidApplication
import org.koin.core.module.Module
import org.koin.dsl.module

object AppModule {

    fun getModule(): Module =
        module {
            single { Datastore(PreferenceManager.getDefaultSharedPreferences(androidApplication()), get()) }
            single { getGson() }
        }

    /**
     * Each call builds a fresh Gson; only the instance registered above is shared through Koin.
     */
    fun getGson(): Gson =
        GsonBuilder()
            .setExclusionStrategies(GsonAnnotationExclusionPolicy())
            .create()
}
