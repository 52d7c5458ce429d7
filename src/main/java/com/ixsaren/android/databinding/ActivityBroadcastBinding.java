/*
 * Looks up the broadcast screen's views by id once and keeps them in final fields, so callers skip
 * findViewById. inflate builds the tree from activity_broadcast and passes its root to bind. bind
 * checks each required id in turn and builds the object only when all are found; otherwise it
 * throws NullPointerException naming the first missing id. Included layouts get their own binding
 * objects, built by their bind methods from the include's root view.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

/**
 * Binding for activity_broadcast. The stats, vumeter, controls and controls_gles layouts are
 * merged into the root without ids, so their views are bound by StatsBinding, VumeterBinding,
 * ControlsBinding and ControlsGlesBinding over getRoot(); aflSurfaceInc and score are the bindings
 * of the included afl_surface and webview_score.
 */
public final class ActivityBroadcastBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot; every other field is a view or an included binding
   * found beneath it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AflSurfaceBinding aflSurfaceInc;

  @NonNull
  public final LinearLayout audioOnlyContainer;

  @NonNull
  public final WebView overlayWebView;

  @NonNull
  public final Button pairEventBtn;

  @NonNull
  public final WebviewScoreBinding score;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private ActivityBroadcastBinding(@NonNull RelativeLayout rootView,
      @NonNull AflSurfaceBinding aflSurfaceInc, @NonNull LinearLayout audioOnlyContainer,
      @NonNull WebView overlayWebView, @NonNull Button pairEventBtn,
      @NonNull WebviewScoreBinding score) {
    this.rootView = rootView;
    this.aflSurfaceInc = aflSurfaceInc;
    this.audioOnlyContainer = audioOnlyContainer;
    this.overlayWebView = overlayWebView;
    this.pairEventBtn = pairEventBtn;
    this.score = score;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBroadcastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBroadcastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent, when given, only supplies layout params. Passing attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_broadcast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBroadcastBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // An include with an id: the included layout's root carries afl_surface_inc and is bound by
      // AflSurfaceBinding.
      id = R.id.afl_surface_inc;
      // findChildViewById searches beneath rootView but not rootView itself, so the root's own id
      // never matches.
      View aflSurfaceInc = ViewBindings.findChildViewById(rootView, id);
      if (aflSurfaceInc == null) {
        break missingId;
      }
      AflSurfaceBinding binding_aflSurfaceInc = AflSurfaceBinding.bind(aflSurfaceInc);

      id = R.id.audio_only_container;
      // The generic result is cast at this assignment, so a view of another class under this id
      // throws ClassCastException instead of the missing-view error.
      LinearLayout audioOnlyContainer = ViewBindings.findChildViewById(rootView, id);
      if (audioOnlyContainer == null) {
        break missingId;
      }

      // Its parent is a FrameLayout, so callers may give it FrameLayout.LayoutParams.
      id = R.id.overlay_web_view;
      WebView overlayWebView = ViewBindings.findChildViewById(rootView, id);
      if (overlayWebView == null) {
        break missingId;
      }

      id = R.id.pair_event_btn;
      Button pairEventBtn = ViewBindings.findChildViewById(rootView, id);
      if (pairEventBtn == null) {
        break missingId;
      }

      // The webview_score root carries the include's id, score, in place of webViewScoreRoot.
      id = R.id.score;
      View score = ViewBindings.findChildViewById(rootView, id);
      if (score == null) {
        break missingId;
      }
      WebviewScoreBinding binding_score = WebviewScoreBinding.bind(score);

      // The root must be a RelativeLayout or this cast throws ClassCastException.
      return new ActivityBroadcastBinding((RelativeLayout) rootView, binding_aflSurfaceInc,
          audioOnlyContainer, overlayWebView, pairEventBtn, binding_score);
    }
    // id still holds the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // The message names the missing view by its resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
