/*
 * Wraps R.layout.include_ixsaren_progress, whose FrameLayout root is the only bound view. inflate
 * creates the tree and bind casts the root, with no child lookups and so no missing-view case.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ixsaren.android.R;

/**
 * Binding for a layout whose only bound view is its FrameLayout root. ixsarenProgressMask and
 * getRoot() return the same object.
 */
public final class IncludeIxsarenProgressBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout ixsarenProgressMask;

  private IncludeIxsarenProgressBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout ixsarenProgressMask) {
    this.rootView = rootView;
    this.ixsarenProgressMask = ixsarenProgressMask;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeIxsarenProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeIxsarenProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so attaching depends only on attachToParent below; with true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.include_ixsaren_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeIxsarenProgressBinding bind(@NonNull View rootView) {
    // An explicit null check gives a NullPointerException naming rootView, instead of a failure at
    // the cast or at a later use.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The only failure left after the null check is a ClassCastException when the root is not a
    // FrameLayout.
    FrameLayout ixsarenProgressMask = (FrameLayout) rootView;
    return new IncludeIxsarenProgressBinding((FrameLayout) rootView, ixsarenProgressMask);
  }
}
