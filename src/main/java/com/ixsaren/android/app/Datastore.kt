/*
 * Keeps app settings and signed-in accounts in SharedPreferences; each property reads straight
 * from prefs and writes through one shared editor with apply(), so writes are asynchronous.
 * Accounts are stored as JSON strings made with Gson and parsed back to Account on every read.
 */
package com.ixsaren.android.app

import android.content.SharedPreferences
import com.google.gson.Gson
import com.ixsaren.android.enum_.OverlayPosition
import com.ixsaren.android.model.Account

class Datastore(private val prefs: SharedPreferences, private val gson: Gson) {
    companion object {
        /**
         * Overlay position is stored as an enum ordinal, and None is first, so the default is 0;
         * reordering OverlayPosition would change what stored numbers mean.
         */
        private val OVERLAY_POSITION_DEFAULT = OverlayPosition.None.ordinal
        private const val KEY_OVERLAY_POSITION = "Ixsaren:OverlayPosition"
        private const val KEY_BITRATE = "Ixsaren:BitRate"
        private const val KEY_USER_ACCOUNT = "Ixsaren:UserAccount"
        private const val SSO_USER_ACCOUNT = "SSO:UserAccount"
        private const val KEY_CREDENTIALS_SAVED = "Ixsaren:CredentialsSaved"
    }

    /**
     * One editor is reused by every setter, and each apply() commits whatever is pending on it.
     */
    private val editor: SharedPreferences.Editor = prefs.edit()

    var overlayPosition: Int
        get() = prefs.getInt(KEY_OVERLAY_POSITION, OVERLAY_POSITION_DEFAULT)
        set(position) { editor.putInt(KEY_OVERLAY_POSITION, position).apply() }

    /**
     * Reads 0 until a bitrate has been saved.
     */
    var lastBitrateUsed: Int
        get() = prefs.getInt(KEY_BITRATE, 0)
        set(bitrate) { editor.putInt(KEY_BITRATE, bitrate).apply() }

    /**
     * Setting null removes the key, so the next read returns null rather than parsing an empty
     * value.
     */
    var userAccount: Account?
        get() {
            val string = prefs.getString(KEY_USER_ACCOUNT, null) ?: return null
            return gson.fromJson(string, Account::class.java)
        }
        set(user) {
            if (user == null) editor.remove(KEY_USER_ACCOUNT).apply()
            else editor.putString(KEY_USER_ACCOUNT, gson.toJson(user)).apply()
        }

    /**
     * Same JSON scheme as userAccount, under its own key without the Ixsaren prefix.
     */
    var SSOUserAccount: Account?
        get() {
            val string = prefs.getString(SSO_USER_ACCOUNT, null) ?: return null
            return gson.fromJson(string, Account::class.java)
        }
        set(user) {
            if (user == null) editor.remove(SSO_USER_ACCOUNT).apply()
            else editor.putString(SSO_USER_ACCOUNT, gson.toJson(user)).apply()
        }

    /**
     * False until explicitly saved.
     */
    var rememberMe: Boolean
        get() = prefs.getBoolean(KEY_CREDENTIALS_SAVED, false)
        set(shouldSave) { editor.putBoolean(KEY_CREDENTIALS_SAVED, shouldSave).apply() }
}
