/*
 * Runs the login screen. It checks the live ID and password input and passes them to the injected
 * presenter, opens an in-app web view for the SSO sign-in page, and accepts SSO tokens either as
 * query parameters of an app-link intent or as a JSON list extra on a new intent. The presenter is
 * attached in onCreate, attached again in onNewIntent, and released in onDestroy. It calls back
 * through LoginContract.View to show progress, list live IDs, ask for confirmation or open the
 * broadcast screen. The datastore accounts' currentlyLoggedIn flags are shared state: a plain
 * launch clears them, and the app-link path reads them to choose between the password and SSO
 * flows.
 */
package com.ixsaren.android.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixsaren.android.R
import com.ixsaren.android.app.IxsarenApp
import com.ixsaren.android.databinding.ActivityLoginBinding
import com.ixsaren.android.model.LoginPayload
import com.ixsaren.android.ui.BaseActivity
import com.ixsaren.android.ui.CustomSimpleDialog
import com.ixsaren.android.ui.broadcast.BroadcastServiceActivity
import com.ixsaren.android.utils.setImmersiveMode
import com.ixsaren.android.utils.toggleVisibility
import com.ixsaren.android.utils.withWebHost

import org.koin.android.ext.android.inject

class LoginActivity(override var loginDialog: AlertDialog? = null) : BaseActivity(), LoginContract.View {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launcher start on top of an existing task finishes at once, so a second login screen
        // is not stacked over the running task.
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null
            && intent.action == Intent.ACTION_MAIN
        ) {
            finish()
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The presenter is attached before any presenter call below, so it can call back into this
        // view.
        presenter.onViewCreated(this)
        if (datastore.rememberMe) {
            presenter.prefillUserInfo(datastore.userAccount)
        }
        initViews()

        // An intent carrying data is taken as an SSO app-link return. Otherwise this is a plain
        // launch: both stored accounts are marked not currently logged in and written back so the
        // flag persists.
        intent?.run {
            if (data != null)
                handleLoginFromTheAppLinks(this)
            else {
                datastore.userAccount?.run {
                    IxsarenApp.log("Set user with pass to currently logged in false")
                    currentlyLoggedIn = false
                    datastore.userAccount = this
                }
                datastore.SSOUserAccount?.run {
                    IxsarenApp.log("Set sso user to currently logged in false")
                    currentlyLoggedIn = false
                    datastore.SSOUserAccount = this
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        IxsarenApp.log("on resume")
    }

    /**
     * Koin resolves the presenter lazily on first access, which happens in onCreate after the
     * binding exists.
     */
    private val presenter: LoginPresenter by inject()
    private lateinit var binding: ActivityLoginBinding

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    private fun initViews() {
        binding.loginBtn.setOnClickListener { validateUserInput() }
        binding.signUpBtn.setOnClickListener { openUpSignUpPage() }
        binding.loginSsoBtn.visibility = View.GONE
        binding.loginSsoBtn.setOnClickListener { handleSSOLogin() }
    }

    private fun openUpSignUpPage() {
        val uri = Uri.parse(getString(R.string.url_signup).withWebHost())
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Checks run in this order: both fields blank gives a general error; then any whitespace in
     * the live ID gives a specific error and hides the keyboard; then a blank live ID or a blank
     * password gives its own message. Only input that passes all three reaches the presenter. For
     * example, live ID "  " with password "p" fails the whitespace check, not the blank check.
     */
    private fun validateUserInput() {
        val liveId = binding.liveIdEditText.text?.toString().orEmpty()
        val liveIdPass = binding.passwordEditText.text?.toString().orEmpty()
        val errBuilder = StringBuilder()
        if (liveId.isBlank() && liveIdPass.isBlank()) {
            loginDialog = showMessage(R.string.err_login_user_failure)
            return
        }
        if (liveId.count { it.isWhitespace() } > 0) {
            loginDialog = showMessage(R.string.err_login_user_failure_liveid_wrong)
            hideKeyboard()
            return
        }
        when {
            liveId.isBlank() ->
                errBuilder.apply { append(getString(R.string.err_login_user_failure_liveid_blank)) }
            liveIdPass.isBlank() ->
                errBuilder.apply { append(getString(R.string.err_login_user_failure_password_blank)) }
        }
        if (errBuilder.isNotBlank()) {
            loginDialog = showMessage(errBuilder.toString())
            return
        }

        presenter.loginAccount(liveId, liveIdPass)
    }

    private fun loadStartPage() {
        // The client id and redirect URI are appended as plain query parameters to the login page
        // URL that withWebHost resolves.
        val url =
            getString(R.string.STACK_SPORTS_LOGIN_URL).withWebHost() + "?client_id=" + getString(R.string.sso_api_client_id) + "&redirect_uri=" + getString(
                R.string.IXSAREN_REDIRECT_URI
            )

        binding.ssoLoginWebView.loadUrl(url)
    }

    /**
     * The layout and close button are shown before the page loads. JavaScript and DOM storage are
     * turned on for the SSO page, and the intercepting client gets both the application context
     * and this web view.
     */
    private fun initWebView() {
        binding.ssoLoginWebViewLayout.visibility = View.VISIBLE
        binding.ssoWebViewClose.visibility = View.VISIBLE
        binding.ssoLoginWebView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webChromeClient = WebChromeClient()
            webViewClient = InterceptingWebViewClient(applicationContext, this)
        }
        loadStartPage()
    }

    /**
     * INVISIBLE hides the SSO layout but keeps its space; loading a new URL takes the sign-in page
     * out of the web view.
     */
    private fun closeTheSSOWebView() = with(binding) {
        ssoLoginWebViewLayout.visibility = View.INVISIBLE
        ssoLoginWebView.loadUrl("")
    }

    private fun handleSSOLogin() = with(binding) {
        // The close listener is set on every SSO start, before the web view is shown.
        ssoWebViewClose.setOnClickListener { closeTheSSOWebView() }
        initWebView()
    }

    /**
     * RESET_EXTRA is always true here. Finishing removes the login screen from the back stack.
     */
    override fun goToBroadcastScreen(isSSO: Boolean) {
        startActivity(Intent(this, BroadcastServiceActivity::class.java).also {
            it.putExtra(BroadcastServiceActivity.IS_SSO_LOGIN, isSSO)
            it.putExtra(BroadcastServiceActivity.RESET_EXTRA, true)
        })
        finish()
    }

    /**
     * Reports the state of the remember-me checkbox.
     */
    override fun shouldSaveUser() = binding.rememberMe.isChecked

    override fun prefillUserInfo(authLiveId: String?, authLivePw: String?) {
        binding.liveIdEditText.setText(authLiveId)
        binding.passwordEditText.setText(authLivePw)
    }

    /**
     * Hides the login form and the close button, then shows a vertical list of live IDs. Tapping
     * an entry sends that ID, together with the tokens and email captured here, to
     * presenter.loginWithSSO.
     */
    override fun fillLiveIds(
        listOfIds: List<String>,
        idToken: String,
        accessToken: String,
        refreshToken: String,
        email: String
    ) {
        binding.mainLoginLayout.visibility = View.INVISIBLE
        binding.ssoWebViewClose.visibility = View.INVISIBLE

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        val adapter = LiveIdsAdapter(listOfIds)

        adapter.setOnClickListener(object : LiveIdsAdapter.OnClickListener {
            override fun onItemClick(item: String) {
                presenter.loginWithSSO(item, idToken, accessToken, refreshToken, email)
            }
        })

        binding.liveIdsList.adapter = adapter
        binding.liveIdsList.layoutManager = layoutManager
        binding.listOfIdsLayout.visibility = View.VISIBLE

    }

    override fun continueToLogIn(idToken: String, accessToken: String, refreshToken: String) {
        // The first action keeps the current session and opens the broadcast screen. The second
        // sends the tokens to handleSSO with checkToLogIn false, where the app-link path passes
        // true.
        CustomSimpleDialog(
            this,
            getString(R.string.dialog_continue_to_log_in),
            "",
            getString(R.string.btn_cancel),
            {
                // SSO only counts when no password user is currently logged in
                val isSso =
                    datastore.userAccount?.currentlyLoggedIn != true && datastore.SSOUserAccount?.currentlyLoggedIn == true
                goToBroadcastScreen(isSso)
            },
            getString(R.string.btn_ok),

            {
                presenter.handleSSO(idToken, accessToken, refreshToken, false)
            }
        ).apply {
            // The dialog cannot be cancelled, so the user has to pick one of its two buttons.
            setCancelable(false)
            create()
            setImmersiveMode(this@LoginActivity)
        }
    }

    /**
     * The query is split on "?", and each part is matched by its prefix; its value is the text
     * after the last "=". For example, "id_token=a?access_token=b?refresh_token=c" yields a, b and
     * c. Tokens that are absent stay empty.
     */
    private fun handleLoginFromTheAppLinks(data: Intent) {
        val query = data.data?.query
        val splitUrl = query?.split("?")
        // A missing URI or query produces no split result, and the method does nothing.
        if (splitUrl != null) {
            var idToken = ""
            var accessToken = ""
            var refreshtoken = ""
            for (url in splitUrl) {
                if (url.startsWith("id_token"))
                    idToken = url.substringAfterLast("=")
                if (url.startsWith("access_token"))
                    accessToken = url.substringAfterLast("=")
                if (url.startsWith("refresh_token"))
                    refreshtoken = url.substringAfterLast("=")
            }

            // Only whether each token is present is logged, never the token values.
            IxsarenApp.log("on new intent in login activity this is data id_token present: ${idToken.isNotEmpty()} access_token present: ${accessToken.isNotEmpty()} refresh_token present: ${refreshtoken.isNotEmpty()}")
            val isUserLoggedWithPass = userLoggedInWithPass(idToken, accessToken, refreshtoken)
            IxsarenApp.log("on new intent in login activity this is data isUserLoggedWithPass: $isUserLoggedWithPass")

            // a user logged in with password is asked to continue; otherwise the SSO tokens are handled
            if (!isUserLoggedWithPass) {
                presenter.handleSSO(idToken, accessToken, refreshtoken, true)
            }
        }
    }

    /**
     * Returns true, and shows the continue dialog as a side effect, only when the stored password
     * account has currentlyLoggedIn exactly true. A null account or a null flag counts as not
     * logged in.
     */
    private fun userLoggedInWithPass(
        idToken: String,
        accessToken: String,
        refreshToken: String
    ): Boolean {
        val account = datastore.userAccount//check for user with pass
        IxsarenApp.log("account with pass: $account")
        if (account != null && account.currentlyLoggedIn == true) {
            continueToLogIn(idToken, accessToken, refreshToken)
            return true
        } else
            return false
    }

    /**
     * Parses a JSON array of name/value payloads and keeps the three names that match exactly. A
     * repeated name overwrites the earlier value, and a missing name stays empty.
     */
    private fun handleTokens(json: String) {
        val type = object : TypeToken<List<LoginPayload>>() {}.type
        val loginPayloads = Gson().fromJson<List<LoginPayload>>(json, type)
        var idToken = ""
        var accessToken = ""
        var refreshToken = ""
        loginPayloads.forEach {
            IxsarenApp.log("name ${it.name}")

            if (it.name == "idToken") idToken = it.value
            if (it.name == "accessToken") accessToken = it.value
            if (it.name == "refreshToken") refreshToken = it.value
        }
        presenter.handleSSO(idToken, accessToken, refreshToken, false)
    }

    /**
     * Before the new intent is handled, any SSO page, open keyboard and open dialog are cleared
     * away and the presenter is attached again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        closeTheSSOWebView()
        if (isShowingKeyboard()) {
            hideKeyboard()
        }
        loginDialog?.run {
            if (isShowing) dismiss()
        }
        presenter.onViewCreated(this)
        val json = intent?.getStringExtra("json")
        // A non-null json extra is handled as a token list, and a blank one is ignored. Without
        // the extra, the intent is handled as an app link, and an intent with no query does
        // nothing there.
        if (json != null) {
            IxsarenApp.log("on new intent in login activity this is json of length ${json.length} and this is ajax: ${intent.getStringExtra("ajax")}")
            if (json.isNotBlank()) {
                handleTokens(json)
            }
        } else {
            intent?.run {
                handleLoginFromTheAppLinks(this)
            }
        }
    }

    override fun toggleProgress(show: Boolean) {
        binding.ixsarenProgressInclude.ixsarenProgressMask.toggleVisibility(show)
    }
}
