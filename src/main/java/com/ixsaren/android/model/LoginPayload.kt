package com.ixsaren.android.model

/**
 * One name/value pair of the "json" extra that LoginActivity reads as a list (idToken,
 * accessToken, refreshToken). Read by Gson.
 */
data class LoginPayload(
    val name: String,
    val value: String
)
