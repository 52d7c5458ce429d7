/*
 * Binds the two text views of the status layout, btnDismiss and statusText, using the same
 * inflate-into-parent then bind-by-id pattern. The layout's views are added straight into the
 * given parent, and each id is then looked up in turn. The first absent id aborts binding with an
 * exception that names it.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

/**
 * A view binding that simplifies the process of referencing views in code.
 */
@SuppressWarnings("all")
public final class StatusViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView btnDismiss;

  @NonNull
  public final TextView statusText;

  private StatusViewBinding(@NonNull View rootView, @NonNull TextView btnDismiss,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.btnDismiss = btnDismiss;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static StatusViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent, so parent itself becomes the root that bind
    // searches and getRoot returns.
    inflater.inflate(R.layout.status_view, parent);
    return bind(parent);
  }

  @NonNull
  public static StatusViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_dismiss;
      TextView btnDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnDismiss == null) {
        break missingId;
      }

      // Checked after btn_dismiss, so if both are missing the error names btn_dismiss.
      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      return new StatusViewBinding(rootView, btnDismiss, statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
