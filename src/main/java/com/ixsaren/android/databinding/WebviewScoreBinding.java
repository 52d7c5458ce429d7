/*
 * Binds the score layout, whose root is a ConstraintLayout holding a WebView, several text views
 * and a nested ConstraintLayout. Unlike the other bindings here, inflate creates the layout as a
 * separate root and lets the caller decide whether to add it to a parent. bind then resolves six
 * children by id and reuses the root itself as webViewScoreRoot. If a child is missing, it throws
 * an exception naming the first missing id.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

/**
 * A view binding that simplifies the process of referencing views in code.
 */
@SuppressWarnings("all")
public final class WebviewScoreBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout, so getRoot can return that type directly and callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView connectionOffAir;

  @NonNull
  public final AppCompatTextView connectionOnAir;

  @NonNull
  public final WebView webViewScore;

  @NonNull
  public final TextView webViewScoreClose;

  @NonNull
  public final ConstraintLayout webViewScoreRoot;

  @NonNull
  public final TextView webViewScoreboard;

  @NonNull
  public final ConstraintLayout webViewToolbar;

  private WebviewScoreBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView connectionOffAir, @NonNull AppCompatTextView connectionOnAir,
      @NonNull WebView webViewScore, @NonNull TextView webViewScoreClose,
      @NonNull ConstraintLayout webViewScoreRoot, @NonNull TextView webViewScoreboard,
      @NonNull ConstraintLayout webViewToolbar) {
    this.rootView = rootView;
    this.connectionOffAir = connectionOffAir;
    this.connectionOnAir = connectionOnAir;
    this.webViewScore = webViewScore;
    this.webViewScoreClose = webViewScoreClose;
    this.webViewScoreRoot = webViewScoreRoot;
    this.webViewScoreboard = webViewScoreboard;
    this.webViewToolbar = webViewToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Creates the root with no parent and leaves it unattached, so it gets no layout params from a
   * container.
   */
  @NonNull
  public static WebviewScoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebviewScoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed to the inflater as false and handled below, so a non-null parent
    // only supplies layout params; if attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.webview_score, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebviewScoreBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This id constant is spelled differently from the field it fills, connectionOffAir, so a
      // missing-view message shows connectionOff_Air.
      id = R.id.connectionOff_Air;
      AppCompatTextView connectionOffAir = ViewBindings.findChildViewById(rootView, id);
      if (connectionOffAir == null) {
        break missingId;
      }

      id = R.id.connectionOnAir;
      AppCompatTextView connectionOnAir = ViewBindings.findChildViewById(rootView, id);
      if (connectionOnAir == null) {
        break missingId;
      }

      id = R.id.webViewScore;
      WebView webViewScore = ViewBindings.findChildViewById(rootView, id);
      if (webViewScore == null) {
        break missingId;
      }

      id = R.id.webViewScoreClose;
      TextView webViewScoreClose = ViewBindings.findChildViewById(rootView, id);
      if (webViewScoreClose == null) {
        break missingId;
      }

      // The root is used for this field instead of being looked up, so it needs no id check; the
      // cast throws ClassCastException if bind is given a root that is not a ConstraintLayout.
      ConstraintLayout webViewScoreRoot = (ConstraintLayout) rootView;

      id = R.id.webViewScoreboard;
      TextView webViewScoreboard = ViewBindings.findChildViewById(rootView, id);
      if (webViewScoreboard == null) {
        break missingId;
      }

      id = R.id.webViewToolbar;
      ConstraintLayout webViewToolbar = ViewBindings.findChildViewById(rootView, id);
      if (webViewToolbar == null) {
        break missingId;
      }

      // rootView and webViewScoreRoot end up as the same object.
      return new WebviewScoreBinding((ConstraintLayout) rootView, connectionOffAir,
          connectionOnAir, webViewScore, webViewScoreClose, webViewScoreRoot, webViewScoreboard,
          webViewToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
