/*
 * Wraps R.layout.include_generic_progress: a progress bar and a text view inside a
 * ConstraintLayout root. inflate creates the tree and passes it to bind. bind finds both children
 * by id and uses the root itself for genericTestParent. A missing child stops construction with a
 * NullPointerException that names its resource.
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

public final class IncludeGenericProgressBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView genericProgressText;

  /**
   * Same object as rootView, since bind sets both from the root.
   */
  @NonNull
  public final ConstraintLayout genericTestParent;

  @NonNull
  public final ProgressBar speedProgress;

  private IncludeGenericProgressBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView genericProgressText, @NonNull ConstraintLayout genericTestParent,
      @NonNull ProgressBar speedProgress) {
    this.rootView = rootView;
    this.genericProgressText = genericProgressText;
    this.genericTestParent = genericTestParent;
    this.speedProgress = speedProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeGenericProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeGenericProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation leaves the view unattached; attaching happens only when attachToParent is true,
    // and then parent must not be null.
    View root = inflater.inflate(R.layout.include_generic_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeGenericProgressBinding bind(@NonNull View rootView) {
    int id;
    // The id recorded just before each lookup is what the exception reports. If
    // generic_progress_text is missing, the progress bar is never searched for.
    missingId: {
      id = R.id.generic_progress_text;
      TextView genericProgressText = ViewBindings.findChildViewById(rootView, id);
      if (genericProgressText == null) {
        break missingId;
      }

      // The lookup helper searches the root's descendants only, so the root view is taken by cast.
      // It throws ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout genericTestParent = (ConstraintLayout) rootView;

      id = R.id.speed_progress;
      ProgressBar speedProgress = ViewBindings.findChildViewById(rootView, id);
      if (speedProgress == null) {
        break missingId;
      }

      // Only two ids are checked; the third field is the root, so this call cannot fail on a
      // missing view once both lookups succeeded.
      return new IncludeGenericProgressBinding((ConstraintLayout) rootView, genericProgressText,
          genericTestParent, speedProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
