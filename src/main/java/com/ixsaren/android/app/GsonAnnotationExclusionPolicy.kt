/*
 * Gson exclusion strategy that skips any field marked with GsonExclude and never skips whole
 * classes.
 */
package com.ixsaren.android.app

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.ixsaren.android.utils.GsonExclude

class GsonAnnotationExclusionPolicy : ExclusionStrategy {
    override fun shouldSkipClass(clazz: Class<*>?): Boolean {
        return false
    }

    override fun shouldSkipField(f: FieldAttributes?): Boolean {
        // A null field yields false, so it is serialized.
        return (f?.getAnnotation(GsonExclude::class.java) != null)
    }
}
