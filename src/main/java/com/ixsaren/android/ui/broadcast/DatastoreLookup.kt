package com.ixsaren.android.ui.broadcast

import android.content.ComponentCallbacks

import com.ixsaren.android.app.Datastore

import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves Datastore from this component's Koin scope; qualifier and parameters go to Koin
 * unchanged.
 */
@OptIn(KoinInternalApi::class) // getKoinScope is Koin's internal API
fun ComponentCallbacks.datastoreLookup(qualifier: Qualifier? = null, parameters: (() -> ParametersHolder)? = null) : Datastore {
    return getKoinScope().get(Datastore::class, qualifier, parameters)
}
