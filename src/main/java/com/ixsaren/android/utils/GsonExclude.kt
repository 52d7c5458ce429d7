/*
 * A field marker kept at runtime, so reflection such as a Gson exclusion strategy can see it.
 */
package com.ixsaren.android.utils

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
internal annotation class GsonExclude
