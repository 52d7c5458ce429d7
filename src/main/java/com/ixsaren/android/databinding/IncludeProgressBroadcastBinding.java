/*
 * Wraps R.layout.include_progress_broadcast: a progress bar and a text view inside a
 * ConstraintLayout root. inflate creates the tree and passes it to bind. bind resolves both
 * children by id and uses the root itself for speedTestParent. A missing child stops construction
 * with a NullPointerException that names its resource.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

public final class IncludeProgressBroadcastBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar speedProgress;

  @NonNull
  public final TextView speedProgressText;

  /**
   * Not found by id; it is the root view, so it is the same object that getRoot() returns.
   */
  @NonNull
  public final ConstraintLayout speedTestParent;

  private IncludeProgressBroadcastBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar speedProgress, @NonNull TextView speedProgressText,
      @NonNull ConstraintLayout speedTestParent) {
    this.rootView = rootView;
    this.speedProgress = speedProgress;
    this.speedProgressText = speedProgressText;
    this.speedTestParent = speedTestParent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeProgressBroadcastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeProgressBroadcastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters during inflation; the addView below adds the
    // view and requires a non-null parent.
    View root = inflater.inflate(R.layout.include_progress_broadcast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeProgressBroadcastBinding bind(@NonNull View rootView) {
    int id;
    // speed_progress is checked first, so a layout missing both children reports speed_progress.
    missingId: {
      id = R.id.speed_progress;
      ProgressBar speedProgress = ViewBindings.findChildViewById(rootView, id);
      if (speedProgress == null) {
        break missingId;
      }

      id = R.id.speed_progress_text;
      TextView speedProgressText = ViewBindings.findChildViewById(rootView, id);
      if (speedProgressText == null) {
        break missingId;
      }

      // The lookup helper searches below the root, not the root itself, so the root is used
      // directly by cast.
      ConstraintLayout speedTestParent = (ConstraintLayout) rootView;

      // The root is passed twice, as rootView and speedTestParent; either cast throws
      // ClassCastException if it is not a ConstraintLayout.
      return new IncludeProgressBroadcastBinding((ConstraintLayout) rootView, speedProgress,
          speedProgressText, speedTestParent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
