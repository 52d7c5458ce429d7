/*
 * Helpers for generating random alphanumeric strings and for turning a token-refresh response into
 * new tokens. The refresh path unescapes and parses the response, stores the tokens on the
 * datastore's SSO account, and returns them.
 */
package com.ixsaren.android.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.app.IxsarenApp
import com.ixsaren.android.model.RefreshResponse

class Utility {
    companion object {
        fun getRandomString(length: Int) : String {
            // Draws from 62 characters; a length of zero or less gives an empty string, because
            // the range is then empty.
            val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
            return (1..length)
                .map { allowedChars.random() }
                .joinToString("")
        }

        fun getRefreshedIdTokenAndAccessToken(response: String, datastore: Datastore): Pair<String, String> {
            IxsarenApp.log("response string received")
            // The response is a quoted JSON string with escaped quotes
            val refreshData = response.replace("\\", "")
            IxsarenApp.log("refresh data unescaped")
            val jsonParser = Gson()
            val refreshResponseType = object : TypeToken<RefreshResponse>() {}.type
            // The substring drops those outer quotes, so the input must be at least two characters
            // long.
            val refreshResponse: RefreshResponse = jsonParser.fromJson(refreshData.substring(1, refreshData.length - 1), refreshResponseType)
            val accessToken: String = refreshResponse.authenticationResult.accessToken
            val idToken: String = refreshResponse.authenticationResult.idToken
            val ssoUserAccount = datastore.SSOUserAccount
            if(ssoUserAccount != null) {
                ssoUserAccount.idToken = idToken
                ssoUserAccount.accessToken = accessToken
            }
            IxsarenApp.log("Set sso user to currently logged in true")
            // The account is marked as logged in only when it exists.
            if(ssoUserAccount != null) {
                ssoUserAccount.currentlyLoggedIn = true
            }
            // The account is written back to the datastore even when it is null.
            datastore.SSOUserAccount = ssoUserAccount
            IxsarenApp.log("refreshed idToken and accessToken")
            // The id token comes first in the returned pair and the access token second.
            return Pair(idToken, accessToken);
        }
    }
}
