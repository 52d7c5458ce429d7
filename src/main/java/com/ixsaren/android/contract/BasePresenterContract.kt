/*
 * Lifecycle callbacks a presenter receives from its view of type T.
 */
package com.ixsaren.android.contract

interface BasePresenterContract<T> {
    fun onViewCreated(view: T)
    fun onResume()
    fun onPause()
    fun onDestroy()
}
