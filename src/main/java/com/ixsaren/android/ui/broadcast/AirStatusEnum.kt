/*
 * Lists three air states a broadcast can take: on, off, invisible.
 */
package com.ixsaren.android.ui.broadcast

enum class AirStatusEnum {ON_AIR, OFF_AIR, INVISIBLE}
