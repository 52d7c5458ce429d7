/*
 * Drives the login screen through two paths: a live-id and password login, and a single-sign-on
 * flow that starts from tokens. The SSO path gets the email for the id token, then looks up the
 * live ids tied to that email; it logs in directly when exactly one comes back, offers a choice
 * when several do, and creates a free channel when the lookup keeps failing. Each request is built
 * on the IO dispatcher and awaited inside the presenter's own job on the main dispatcher, so
 * onViewCreated must run before any login call, and onDestroy cancels whatever is in flight. The
 * datastore holds a password account and an SSO account, and a successful login on either path
 * marks the other one as not currently logged in. Expired-token answers are handled by refreshing
 * the tokens and calling the same step again.
 */
package com.ixsaren.android.ui.login

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixsaren.android.api.IxsarenApiRepository
import com.ixsaren.android.api.StackSportsApiRepository
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.app.IxsarenApp
import com.ixsaren.android.contract.BasePresenter
import com.ixsaren.android.model.Account
import com.ixsaren.android.model.Channel
import com.ixsaren.android.model.ErrorResponse
import com.ixsaren.android.ui.BaseActivity
import com.ixsaren.android.utils.HTTPConstants
import com.ixsaren.android.utils.Utility
import com.ixsaren.android.utils.isResponseSuccessful
import com.ixsaren.android.utils.isTokenExpired
import java.io.InterruptedIOException
import java.lang.ref.SoftReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import kotlin.coroutines.CoroutineContext

class LoginPresenter(
    private val datastore: Datastore,
    private val apiService: IxsarenApiRepository,
    private val stackSportsApiRepository: StackSportsApiRepository
) : BasePresenter<LoginContract.View>(), LoginContract.Presenter, CoroutineScope {
    /**
     * Launched coroutines resume on the main thread, where the view methods are called, and they
     * are all cancelled together through the job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Set only in onViewCreated; launch reads coroutineContext, so a login call made before then
     * throws on this uninitialized property.
     */
    private lateinit var job: Job

    // Answers of 422 in a row to the SSO login; each is retried up to MAX_RETRIES times
    private var ssoRetries = 0

    /**
     * Cancels every coroutine started by launch; a new job exists only after onViewCreated runs
     * again.
     */
    override fun onDestroy() {
        job.cancel()
    }

    override fun onViewCreated(view: LoginContract.View) {
        // Every use goes through weakView.get(), so once the reference is cleared the presenter's
        // calls do nothing.
        weakView = SoftReference(view)
        job = Job()
    }

    /**
     * Hides progress and keeps the shown dialog in the view's loginDialog.
     */
    private fun displayUserErrorDialog(reason: String? = null) {
        weakView.get()?.apply {
            toggleProgress(false)
            loginDialog = baseActivity?.showMessage(reason)
        }
    }

    /**
     * Hands the tokens back to the view so it can ask whether to continue logging in.
     */
    private fun displayToContinueToLogInMessage(idToken: String, accessToken: String, refreshToken: String) {
        weakView.get()?.apply {
            toggleProgress(false)
            continueToLogIn(idToken, accessToken, refreshToken)
        }
    }

    override fun loginAccount(liveId: String, password: String) {
        weakView.get()?.apply {
            launch {
                try {
                    // Only building the request runs on IO; the await below suspends on the main
                    // dispatcher after progress is shown.
                    val request = withContext(Dispatchers.IO) {
                        apiService.loginAccount(liveId, password)
                    }
                    toggleProgress(true)
                    val response = request.await()
                    toggleProgress(false)
                    // A view that is not a BaseActivity fails this cast, and the catch below shows
                    // the generic error dialog.
                    if (response.status.isResponseSuccessful(this@apply as BaseActivity)) {
                        IxsarenApp.log("Successfully logging with pass")
                        // Switching to the password login clears the SSO account's logged-in flag.
                        val userTemp = datastore.SSOUserAccount
                        userTemp?.let { ssoUser ->
                            if (ssoUser.currentlyLoggedIn == true) {
                                IxsarenApp.log("Currently logged in with SSO")
                                datastore.SSOUserAccount.also {
                                    IxsarenApp.log("Set sso user to currently logged in false")
                                    it?.currentlyLoggedIn = false
                                    // The mutated account is assigned back so the datastore setter
                                    // receives the change.
                                    datastore.SSOUserAccount = it
                                }
                            }
                        }
                        val account = response.account
                        account?.apply {
                            // Keeps the credentials on the account; prefillUserInfo reads them
                            // back later.
                            authLiveId = liveId
                            authLivePw = password
                        }
                        IxsarenApp.log("Set user with pass to currently logged in true")
                        account?.currentlyLoggedIn = true
                        weakView.get()?.let {
                            // If the view is already gone, the previous remember-me value stays.
                            datastore.rememberMe = it.shouldSaveUser()
                        }
                        // A null account from the response is stored as null.
                        datastore.userAccount = account
                        goToBroadcastScreen(false)
                        // Skips the error dialog below, which runs only for an unsuccessful
                        // status.
                        return@launch
                    }
                    displayUserErrorDialog(response.errorReason)
                } catch (t: Exception) {
                    displayUserErrorDialog()
                    IxsarenApp.logThrowable(t)
                }
            }
        }
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun handleSSO(idToken: String, accessToken: String, refreshToken: String, checkToLogIn: Boolean) {
        weakView.get()?.apply {
            launch {
                try {
                    val request = withContext(Dispatchers.IO) {
                        // The id token goes in as a bearer authorization value.
                        stackSportsApiRepository.getEmail("Bearer " + idToken)
                    }
                    // Progress stays on here; the later steps turn it off when they show a list, a
                    // dialog or finish loginWithSSO.
                    toggleProgress(true)
                    val response = request.await()
                    val email: String = response.email
                    IxsarenApp.log("email response: $email")

                    val tempUser = datastore.SSOUserAccount

                    // Three cases: a check with a logged-in SSO user, a check with a stored but
                    // logged-out user, and no check or no stored user.
                    if (checkToLogIn && tempUser != null) {
                        if (tempUser.currentlyLoggedIn == true) {
                            IxsarenApp.log("currently logged in user: ${tempUser.authLiveId} and his email is ${tempUser.email}")
                            // With the same email the lookup is not wrapped, so an exhausted retry
                            // ends in the generic dialog instead of creating a free channel.
                            if (tempUser.email != response.email) {
                                IxsarenApp.log("different email: ${tempUser.email} and ${response.email}")
                                displayToContinueToLogInMessage(idToken, accessToken, refreshToken)
                            } else {
                                IxsarenApp.log("same email: ${tempUser.email} and ${response.email}")
                                retryToGetTheListOfTheUsersLiveIds(this@apply, idToken, accessToken, refreshToken, email)
                            }
                        } else {
                            IxsarenApp.log("ssoUser is not logged in")
                            // The email is stored before the lookup so loginWithSSO can copy it
                            // onto the new account.
                            tempUser.email = email
                            datastore.SSOUserAccount = tempUser
                            // Only a RuntimeException from the last attempt leads to a free
                            // channel; an InterruptedIOException reaches the outer generic catch.
                            try {
                                retryToGetTheListOfTheUsersLiveIds(this@apply, idToken, accessToken, refreshToken, email)
                            } catch (e: RuntimeException) {
                                IxsarenApp.log("Caught runtime: $e")
                                createFreeChannel(this@apply, accessToken, idToken, refreshToken, email)
                            }
                        }
                    } else {
                        IxsarenApp.log("dont need to check is already logged in and whole that logic")
                        // The run lambda ends in an assignment and so returns Unit, which is
                        // non-null; the elvis branch therefore runs only when tempUser is null.
                        tempUser?.run {
                            this.email = email
                            datastore.SSOUserAccount = this
                        } ?: apply {
                            val newUser = Account()
                            newUser.email = email
                            datastore.SSOUserAccount = newUser
                        }
                        try {
                            retryToGetTheListOfTheUsersLiveIds(this@apply, idToken, accessToken, refreshToken, email)
                        } catch (e: RuntimeException) {
                            IxsarenApp.log("Caught runtime: $e")
                            createFreeChannel(this@apply, accessToken, idToken, refreshToken, email)
                        }
                    }
                } catch (e: HttpException) {
                    // The error body is parsed as ErrorResponse; a missing or unparsable body
                    // gives null and the dialog gets no reason.
                    val gson = Gson()
                    val type = object : TypeToken<ErrorResponse>() {}.type
                    val errorResponse: ErrorResponse? = runCatching { gson.fromJson<ErrorResponse?>(e.response()?.errorBody()?.string(), type) }.getOrNull()
                    // The message is cut at its first dash and trimmed, so "Invalid token - code
                    // 12" shows as "Invalid token".
                    displayUserErrorDialog(errorResponse?.errorMessage?.substringBefore("-")?.trim())
                    IxsarenApp.logThrowable(e)
                } catch (t: Exception) {
                    displayUserErrorDialog()
                    IxsarenApp.logThrowable(t)
                }
            }
        }
    }

    override fun loginWithSSO(liveId: String, idToken: String, accessToken: String, refreshToken: String, email: String) {
        weakView.get()?.apply {
            launch {
                try {
                    val request = withContext(Dispatchers.IO) {
                        apiService.ssoLogin(liveId, idToken, accessToken, refreshToken, email)
                    }
                    toggleProgress(true)
                    val response = request.await()
                    toggleProgress(false)
                    if (response.status.isResponseSuccessful(this@apply as BaseActivity)) {
                        // Resetting on success keeps earlier 422 answers from counting against a
                        // later login.
                        ssoRetries = 0
                        IxsarenApp.log("Successfully logging with SSO")
                        val oldUser = datastore.userAccount
                        oldUser?.let { passUser ->
                            if (passUser.currentlyLoggedIn == true) {
                                IxsarenApp.log("Currently logged in with pass user")
                                datastore.userAccount.also {
                                    IxsarenApp.log("Set user with pass to currently logged in false")
                                    it?.currentlyLoggedIn = false
                                    datastore.userAccount = it
                                }
                            }
                        }
                        val cachedUser = datastore.SSOUserAccount
                        val account = response.account
                        account?.apply {
                            authLiveId = liveId
                            this.idToken = idToken
                            this.accessToken = accessToken
                            this.refreshToken = refreshToken
                            // The email comes from the SSO account stored by handleSSO, not from
                            // the email parameter.
                            this.email = cachedUser?.email
                        }
                        IxsarenApp.log("Set ssouser to currently logged in true")
                        account?.currentlyLoggedIn = true
                        datastore.SSOUserAccount = account
                        goToBroadcastScreen(true)
                        return@launch
                    }
                    // The refreshed pair is read as id token first and access token second; the
                    // old refresh token is reused, and with no refreshResponse nothing more
                    // happens.
                    if (response.status.isTokenExpired(this@apply as BaseActivity) == true) {
                        response.refreshResponse?.let { refreshTokenResponse ->
                            Utility.getRefreshedIdTokenAndAccessToken(refreshTokenResponse, datastore).also {
                                loginWithSSO(liveId, it.first, it.second, refreshToken, email)
                            }
                        }
                        return@launch
                    }
                    when (response.errorType) {
                        // The post-increment compares the old value, so with MAX_RETRIES 5 the
                        // counts 0 to 4 retry and the sixth 422 in a row shows the error; each
                        // retry starts a new coroutine and this one ends.
                        HTTPConstants.UNPROCESSABLE_CONTENT -> if (ssoRetries++ < MAX_RETRIES) {
                            loginWithSSO(liveId, idToken, accessToken, refreshToken, email)
                        } else {
                            ssoRetries = 0
                            displayUserErrorDialog(response.errorReason)
                        }
                        else -> {
                            // Any other failure resets the counter so a later run of 422 answers
                            // starts from zero.
                            ssoRetries = 0
                            displayUserErrorDialog(response.errorReason)
                        }
                    }
                } catch (t: Exception) {
                    displayUserErrorDialog()
                    IxsarenApp.logThrowable(t)
                }
            }
        }
    }

    /**
     * Inside apply the inner call resolves to the view's two-argument prefillUserInfo; a null
     * account leaves the fields unchanged.
     */
    fun prefillUserInfo(userAccount: Account?) {
        weakView.get()?.apply {
            userAccount?.also {
                prefillUserInfo(it.authLiveId, it.authLivePw)
            }
        }
    }

    private suspend fun createFreeChannel(view: LoginContract.View, accessToken: String, idToken: String, refreshToken: String, email: String) {
        try {
            val request = withContext(Dispatchers.IO) {
                // The channel name is "channel" followed by six characters from
                // Utility.getRandomString.
                apiService.createFreeChannel(
                        "channel" + Utility.getRandomString(6), idToken, accessToken, email, refreshToken
                )
            }

            val response = request.await()
            if (response.status.isResponseSuccessful(view as BaseActivity)) {
                IxsarenApp.log(response.message + " with channel: " + response.liveid)
                // The lookup after creation is not wrapped in the retry helper.
                getTheListOfAccountsOrProceedWithOnlyOneLiveId(view, idToken, accessToken, refreshToken, email)
            } else if (response.status.isTokenExpired(view) == true) {
                response.refreshResponse?.let { refreshTokenResponse ->
                    Utility.getRefreshedIdTokenAndAccessToken(refreshTokenResponse, datastore).also {
                        // This function takes the access token before the id token, so the pair's
                        // second value goes first here.
                        createFreeChannel(view, it.second, it.first, refreshToken, email)
                    }
                }
            } else {
                displayUserErrorDialog(response.errorReason)
            }
        } catch (e: RuntimeException) {
            // Only a RuntimeException is turned into a dialog; any other exception propagates to
            // the caller's catch.
            displayUserErrorDialog()
        }
    }

    private suspend fun getTheListOfAccountsOrProceedWithOnlyOneLiveId(view: LoginContract.View, idToken: String, accessToken: String, refreshToken: String, email: String) {
        // Failures here are not caught and propagate to retryToGetTheListOfTheUsersLiveIds, which
        // decides whether to try again.
        val request = withContext(Dispatchers.IO) { apiService.getListOfLiveIDs(email, idToken, accessToken, refreshToken) }
        val listOfIDsResponse = request.await()

        if (listOfIDsResponse.status.isResponseSuccessful(view as BaseActivity)) {
            // Exactly one account logs in directly; if that channel has no id, nothing further
            // happens.
            if (listOfIDsResponse.totalReturned == 1) {
                listOfIDsResponse.channel?.get(0)?.evrLiveId?.also {
                    loginWithSSO(it, idToken, accessToken, refreshToken, email)
                }
            } else {
                // Zero or several results go to the list, which for zero only hides progress.
                setListOfLiveIds(listOfIDsResponse.channel, view, idToken, accessToken, refreshToken, email)
            }
        } else if (listOfIDsResponse.status.isTokenExpired(view) == true) {
            listOfIDsResponse.refreshResponse?.let { refreshTokenResponse ->
                Utility.getRefreshedIdTokenAndAccessToken(refreshTokenResponse, datastore).also {
                    // The refreshed pair is passed in the same id-then-access order as this
                    // signature.
                    getTheListOfAccountsOrProceedWithOnlyOneLiveId(view, it.first, it.second, refreshToken, email)
                }
            }
        } else {
            displayUserErrorDialog(listOfIDsResponse.errorReason)
        }
    }

    private fun setListOfLiveIds(channels: List<Channel>?, view: LoginContract.View, idToken: String, accessToken: String, refreshToken: String, email: String) {
        IxsarenApp.log("listOfIDsResponse.channel: $channels")
        val ids = mutableListOf<String>()
        // Channels without an id are skipped, and a null list gives an empty one.
        channels?.forEach { channelObject ->
            channelObject.evrLiveId?.let {
                ids.add(it)
            }
        }

        view.toggleProgress(false)
        // The view gets the ids together with the tokens it needs to call loginWithSSO for the one
        // the user picks.
        if (ids.isNotEmpty()) {
            view.fillLiveIds(ids, idToken, accessToken, refreshToken, email)
        }
    }

    // Makes up to MAX_RETRIES + 1 attempts and rethrows the failure of the last one
    suspend fun retryToGetTheListOfTheUsersLiveIds(
            view: LoginContract.View,
            idToken: String, accessToken: String, refreshToken: String, email: String) {
        // The index runs from 0 to MAX_RETRIES with no delay between attempts, and a failure at
        // index MAX_RETRIES is rethrown.
        repeat(MAX_RETRIES + 1) {
            try {
                getTheListOfAccountsOrProceedWithOnlyOneLiveId(view, idToken, accessToken, refreshToken, email)
                // A return from inside the inline repeat lambda leaves the whole function after
                // the first success.
                return
            } catch (e: RuntimeException) {
                e.message?.also { Log.e(TAG, it) }
                if (it == MAX_RETRIES) {
                    throw e
                }
            } catch (e: InterruptedIOException) {
                e.message?.also { Log.e(TAG, it) }
                if (it == MAX_RETRIES) {
                    throw e
                }
            }
        }
    }

    companion object {
        private const val TAG = "LoginPresenter"
        /**
         * Shared by the SSO login retry counter and the live-id lookup retries.
         */
        private const val MAX_RETRIES = 5
    }
}
