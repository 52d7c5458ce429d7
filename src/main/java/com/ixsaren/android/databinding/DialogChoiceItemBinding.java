/*
 * Wraps R.layout.dialog_choice_item, whose FrameLayout root holds one TextView. inflate creates
 * the tree and bind checks that the text view exists before building the instance.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

public final class DialogChoiceItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView textView;

  private DialogChoiceItemBinding(@NonNull FrameLayout rootView, @NonNull TextView textView) {
    this.rootView = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChoiceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChoiceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so attaching happens only through the addView call below, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.dialog_choice_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChoiceItemBinding bind(@NonNull View rootView) {
    // With a single required view there is no labelled block. A null result leads straight to the
    // exception naming textView.
    TextView textView = ViewBindings.findChildViewById(rootView, R.id.textView);
    if (textView != null) {
      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new DialogChoiceItemBinding((FrameLayout) rootView, textView);
    }
    String missingId = rootView.getResources().getResourceName(R.id.textView);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
