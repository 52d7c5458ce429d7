/*
 * Binds R.layout.progress_bar by inflating it straight into a caller-supplied parent and then
 * using that parent as the binding root. bind looks for the indicator progress bar beneath
 * whichever view it is given.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

public final class ProgressBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ProgressBar indicator;

  private ProgressBarBinding(@NonNull View rootView, @NonNull ProgressBar indicator) {
    this.rootView = rootView;
    this.indicator = indicator;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is required because the layout is attached to it and it becomes the root; the
    // explicit check names it in the exception.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Passing a parent without an attach flag adds the inflated views to it, and the returned view
    // is ignored.
    inflater.inflate(R.layout.progress_bar, parent);
    // bind receives the parent, not the inflated view, so getRoot() returns the caller's container
    // and indicator is searched for among all of the parent's descendants.
    return bind(parent);
  }

  @NonNull
  public static ProgressBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.indicator;
      ProgressBar indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      // rootView is stored as a plain View, so no cast is made and any view type can serve as the
      // root.
      return new ProgressBarBinding(rootView, indicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
