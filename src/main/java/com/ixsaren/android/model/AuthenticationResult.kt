/*
 * Gson model for a token reply, where SerializedName maps capitalised JSON keys onto camelCase
 * properties.
 */
package com.ixsaren.android.model

import com.google.gson.annotations.SerializedName

data class AuthenticationResult(
    @SerializedName("AccessToken") val accessToken: String,
    @SerializedName("ExpiresIn") val expiresIn: Int,
    @SerializedName("TokenType") val tokenType: String,
    @SerializedName("IdToken") val idToken: String
)
