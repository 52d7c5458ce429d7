/*
 * Gson model for a JSON error reply with a status and message.
 */
package com.ixsaren.android.model

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    val status: String,
    @SerializedName("error_message") val errorMessage: String
)
