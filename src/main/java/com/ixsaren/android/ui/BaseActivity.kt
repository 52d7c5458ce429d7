/*
 * Base activity that screens extend for shared behavior. It logs a screen_view analytics event on
 * each resume, shows OK-only alert dialogs, lays a full-screen progress mask over the content on
 * demand, and hides or checks the soft keyboard. Errors pass from handleException through the
 * showMessage overloads, and every overload ends in the title-and-message version. The progress
 * binding is inflated in onCreate, so toggleProgress must not be called before onCreate has run.
 */
package com.ixsaren.android.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ixsaren.android.R
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.app.IxsarenApp
import com.ixsaren.android.databinding.IncludeIxsarenProgressBinding
import com.ixsaren.android.utils.FirebaseUtils
import com.ixsaren.android.utils.errorMsg
import com.ixsaren.android.utils.toggleVisibility
import com.microsoft.appcenter.analytics.Analytics
import org.koin.android.ext.android.inject

open class BaseActivity : AppCompatActivity() {
  private lateinit var binding: IncludeIxsarenProgressBinding
  open val baseActivity : BaseActivity
    get() = this

  /**
   * Koin resolves this lazily on first access, not when the activity is constructed.
   */
  val datastore: Datastore by inject()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = IncludeIxsarenProgressBinding.inflate(layoutInflater)

  }

  override fun onResume() {
    super.onResume()

    // this::class is the runtime subclass, so each screen reports its own simple and qualified
    // name rather than BaseActivity.
    Analytics.trackEvent("screen_view", mapOf(FirebaseUtils.SCREEN_NAME to "${this::class.simpleName}",
      FirebaseUtils.QUALIFIED_CLASS_NAME to "${this::class.qualifiedName}"))
  }

  fun handleException(t: Throwable?, msg: String? = null) {
    IxsarenApp.logThrowable(t)
    val errorMessage: String? = t?.errorMsg(this)
    // errorMsg gives the server's error_message or the default text, so msg is used only when t is
    // null; the default text shows if msg is null too.
    showMessage(if (errorMessage.isNullOrEmpty()) msg else errorMessage)
  }

  fun showMessage(msgResId: Int): AlertDialog? = showMessage(getString(R.string.app_name), getString(msgResId))

  fun showMessage(msg: String?): AlertDialog? = showMessage(getString(R.string.app_name), msg ?: getString(R.string.err_msg_default))

  fun showMessage(titleResId: Int, msgResId: Int): AlertDialog? = showMessage(getString(titleResId), getString(msgResId))

  /**
   * Returns null without showing anything once the activity is finishing, so callers that keep the
   * dialog must allow for null.
   */
  fun showMessage(title: String, msg: String): AlertDialog? {
    if (!isFinishing) {
      return AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(R.string.btn_ok) { d, _ -> d.dismiss() }
        .show()
    }
    return null
  }

  open fun toggleProgress(show: Boolean) {
    // The mask view is attached to the content only on the first call. The parent check stops it
    // from being added a second time, which would fail for a view that already has a parent.
    if (binding.root.parent == null) addContentView(binding.root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    binding.ixsarenProgressMask.toggleVisibility(show)
  }

  fun hideKeyboard() {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).let {
      // When no view has focus, a new unattached View supplies the window token.
      it.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
    }
  }

  fun isShowingKeyboard() : Boolean = (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isAcceptingText

}
