/*
 * Wraps R.layout.dialog_long_wait: two barriers, a progress bar and a text view inside a
 * ConstraintLayout root. inflate creates the tree and hands it to bind. bind looks up the four
 * children by id and uses the root itself for longProgress. Any missing child stops construction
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
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

public final class DialogLongWaitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Barrier is a ConstraintLayout helper that positions against a group of views, so this
   * reference is mainly useful for reading or changing that group.
   */
  @NonNull
  public final Barrier barrierLeft;

  @NonNull
  public final Barrier barrierRight;

  @NonNull
  public final ConstraintLayout longProgress;

  @NonNull
  public final ProgressBar progressLongAnimation;

  @NonNull
  public final TextView speedProgressText;

  private DialogLongWaitBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrierLeft,
      @NonNull Barrier barrierRight, @NonNull ConstraintLayout longProgress,
      @NonNull ProgressBar progressLongAnimation, @NonNull TextView speedProgressText) {
    this.rootView = rootView;
    this.barrierLeft = barrierLeft;
    this.barrierRight = barrierRight;
    this.longProgress = longProgress;
    this.progressLongAnimation = progressLongAnimation;
    this.speedProgressText = speedProgressText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLongWaitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLongWaitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view itself; attachToParent triggers addView below, which
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_long_wait, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLongWaitBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so the break leaves it at the first absent view. For
    // example, if only speed_progress_text is missing, id ends as that id after both barriers and
    // the progress bar were found.
    missingId: {
      id = R.id.barrier_left;
      Barrier barrierLeft = ViewBindings.findChildViewById(rootView, id);
      if (barrierLeft == null) {
        break missingId;
      }

      id = R.id.barrier_right;
      Barrier barrierRight = ViewBindings.findChildViewById(rootView, id);
      if (barrierRight == null) {
        break missingId;
      }

      // The lookup helper searches the root's descendants, not the root itself, so the root's own
      // view is taken by cast. longProgress and getRoot() therefore return the same object.
      ConstraintLayout longProgress = (ConstraintLayout) rootView;

      id = R.id.progress_long_animation;
      ProgressBar progressLongAnimation = ViewBindings.findChildViewById(rootView, id);
      if (progressLongAnimation == null) {
        break missingId;
      }

      id = R.id.speed_progress_text;
      TextView speedProgressText = ViewBindings.findChildViewById(rootView, id);
      if (speedProgressText == null) {
        break missingId;
      }

      // The second cast of the same root repeats the one above; either cast throws
      // ClassCastException if the root is another type.
      return new DialogLongWaitBinding((ConstraintLayout) rootView, barrierLeft, barrierRight,
          longProgress, progressLongAnimation, speedProgressText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
