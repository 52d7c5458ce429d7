/*
 * In-memory, process-wide holder for event types; null until assigned and gone when the process
 * ends.
 */
package com.ixsaren.android.app

import com.ixsaren.android.model.EventType

object VolatileStore {
    var types: List<EventType>? = null
}
