package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

/**
 * Binding for activity_login: the password form (mainLoginLayout), the LiveID pick list
 * (listOfIdsLayout), the SSO web view with its close button (ssoLoginWebViewLayout) and the
 * included progress mask.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final IncludeIxsarenProgressBinding ixsarenProgressInclude;

  @NonNull
  public final ConstraintLayout listOfIdsLayout;

  @NonNull
  public final TextView listOfIdsTitle;

  @NonNull
  public final EditText liveIdEditText;

  @NonNull
  public final RecyclerView liveIdsList;

  @NonNull
  public final Button loginBtn;

  @NonNull
  public final Button loginSsoBtn;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final ConstraintLayout mainLoginLayout;

  @NonNull
  public final EditText passwordEditText;

  @NonNull
  public final CheckBox rememberMe;

  @NonNull
  public final Button signUpBtn;

  @NonNull
  public final WebView ssoLoginWebView;

  @NonNull
  public final ConstraintLayout ssoLoginWebViewLayout;

  @NonNull
  public final TextView ssoWebViewClose;

  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull IncludeIxsarenProgressBinding ixsarenProgressInclude,
      @NonNull ConstraintLayout listOfIdsLayout, @NonNull TextView listOfIdsTitle,
      @NonNull EditText liveIdEditText, @NonNull RecyclerView liveIdsList, @NonNull Button loginBtn,
      @NonNull Button loginSsoBtn, @NonNull ImageView logoImage,
      @NonNull ConstraintLayout mainLoginLayout, @NonNull EditText passwordEditText,
      @NonNull CheckBox rememberMe, @NonNull Button signUpBtn, @NonNull WebView ssoLoginWebView,
      @NonNull ConstraintLayout ssoLoginWebViewLayout, @NonNull TextView ssoWebViewClose) {
    this.rootView = rootView;
    this.ixsarenProgressInclude = ixsarenProgressInclude;
    this.listOfIdsLayout = listOfIdsLayout;
    this.listOfIdsTitle = listOfIdsTitle;
    this.liveIdEditText = liveIdEditText;
    this.liveIdsList = liveIdsList;
    this.loginBtn = loginBtn;
    this.loginSsoBtn = loginSsoBtn;
    this.logoImage = logoImage;
    this.mainLoginLayout = mainLoginLayout;
    this.passwordEditText = passwordEditText;
    this.rememberMe = rememberMe;
    this.signUpBtn = signUpBtn;
    this.ssoLoginWebView = ssoLoginWebView;
    this.ssoLoginWebViewLayout = ssoLoginWebViewLayout;
    this.ssoWebViewClose = ssoWebViewClose;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent, when given, only supplies layout params. Passing attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The include carries its own id, which replaces the id of the included FrameLayout root;
      // that root is then bound by the include_ixsaren_progress binding.
      id = R.id.ixsaren_progress_include;
      View ixsarenProgressInclude = ViewBindings.findChildViewById(rootView, id);
      if (ixsarenProgressInclude == null) {
        break missingId;
      }
      IncludeIxsarenProgressBinding binding_ixsarenProgressInclude =
          IncludeIxsarenProgressBinding.bind(ixsarenProgressInclude);

      id = R.id.listOfIdsLayout;
      ConstraintLayout listOfIdsLayout = ViewBindings.findChildViewById(rootView, id);
      if (listOfIdsLayout == null) {
        break missingId;
      }

      id = R.id.listOfIdsTitle;
      TextView listOfIdsTitle = ViewBindings.findChildViewById(rootView, id);
      if (listOfIdsTitle == null) {
        break missingId;
      }

      id = R.id.live_id_edit_text;
      EditText liveIdEditText = ViewBindings.findChildViewById(rootView, id);
      if (liveIdEditText == null) {
        break missingId;
      }

      id = R.id.liveIdsList;
      RecyclerView liveIdsList = ViewBindings.findChildViewById(rootView, id);
      if (liveIdsList == null) {
        break missingId;
      }

      id = R.id.login_btn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.login_sso_btn;
      Button loginSsoBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginSsoBtn == null) {
        break missingId;
      }

      id = R.id.logo_image;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.mainLoginLayout;
      ConstraintLayout mainLoginLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLoginLayout == null) {
        break missingId;
      }

      id = R.id.password_edit_text;
      EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.remember_me;
      CheckBox rememberMe = ViewBindings.findChildViewById(rootView, id);
      if (rememberMe == null) {
        break missingId;
      }

      id = R.id.sign_up_btn;
      Button signUpBtn = ViewBindings.findChildViewById(rootView, id);
      if (signUpBtn == null) {
        break missingId;
      }

      id = R.id.ssoLoginWebView;
      WebView ssoLoginWebView = ViewBindings.findChildViewById(rootView, id);
      if (ssoLoginWebView == null) {
        break missingId;
      }

      id = R.id.ssoLoginWebViewLayout;
      ConstraintLayout ssoLoginWebViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (ssoLoginWebViewLayout == null) {
        break missingId;
      }

      id = R.id.ssoWebViewClose;
      TextView ssoWebViewClose = ViewBindings.findChildViewById(rootView, id);
      if (ssoWebViewClose == null) {
        break missingId;
      }

      // The root is a ConstraintLayout or this cast throws ClassCastException.
      return new ActivityLoginBinding((ConstraintLayout) rootView, binding_ixsarenProgressInclude,
          listOfIdsLayout, listOfIdsTitle, liveIdEditText, liveIdsList, loginBtn, loginSsoBtn,
          logoImage, mainLoginLayout, passwordEditText, rememberMe, signUpBtn, ssoLoginWebView,
          ssoLoginWebViewLayout, ssoWebViewClose);
    }
    // id names the first view that was not found, in field order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
