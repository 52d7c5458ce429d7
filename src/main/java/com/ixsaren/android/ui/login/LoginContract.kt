/*
 * Defines the contract between the login screen and its presenter. The view exposes the callbacks
 * the presenter drives and the current dialog, which onNewIntent dismisses. The presenter accepts
 * password login, SSO login with a chosen live ID, and raw SSO tokens.
 */
package com.ixsaren.android.ui.login

import androidx.appcompat.app.AlertDialog

import com.ixsaren.android.contract.BasePresenterContract
import com.ixsaren.android.contract.BaseViewContract

interface LoginContract {
    interface View : BaseViewContract {
        var loginDialog: AlertDialog?
        fun shouldSaveUser(): Boolean
        fun goToBroadcastScreen(isSSO: Boolean)
        fun prefillUserInfo(authLiveId: String?, authLivePw: String?)
        fun fillLiveIds(
            listOfIds: List<String>,
            idToken: String,
            accessToken: String,
            refreshToken: String,
            email: String
        )

        fun continueToLogIn(
            idToken: String,
            accessToken: String,
            refreshToken: String
        )
    }

    interface Presenter : BasePresenterContract<View> {
        fun loginAccount(liveId: String, password: String)
        fun loginWithSSO(
            liveId: String,
            idToken: String,
            accessToken: String,
            refreshToken: String,
            email: String
        )

        /**
         * LoginActivity passes checkToLogIn true only on the app-link path; JSON tokens and the
         * continue dialog pass false.
         */
        fun handleSSO(idToken: String, accessToken: String, refreshToken: String, checkToLogIn: Boolean)

    }
}
