package com.ixsaren.android.model

/**
 * Unlike the XML responses, all four properties are declared non-null.
 */
data class MeResponse(
    val email: String,
    val username: String,
    val firstName: String,
    val lastName: String
)
