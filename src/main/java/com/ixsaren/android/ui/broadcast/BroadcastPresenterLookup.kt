package com.ixsaren.android.ui.broadcast

import android.content.ComponentCallbacks

import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Same lookup as datastoreLookup, resolving BroadcastPresenter from the component's Koin scope.
 */
@OptIn(KoinInternalApi::class) // getKoinScope is Koin's internal API
fun ComponentCallbacks.broadcastPresenterLookup(qualifier: Qualifier? = null, parameters: (() -> ParametersHolder)? = null) : BroadcastPresenter {
    return getKoinScope().get(BroadcastPresenter::class, qualifier, parameters)
}
