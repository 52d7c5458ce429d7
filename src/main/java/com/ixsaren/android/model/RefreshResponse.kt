package com.ixsaren.android.model

import com.google.gson.annotations.SerializedName

/**
 * Refresh response holding the challenge parameters and the authentication result.
 *
 * The `@SerializedName` annotations map the JSON field names to the Kotlin properties.
 */
data class RefreshResponse(
    @SerializedName("ChallengeParameters")
    val challengeParameters: ChallengeParameters,
    @SerializedName("AuthenticationResult")
    val authenticationResult: AuthenticationResult
)
