/*
 * Wraps R.layout.live_id_item, a CardView root holding one TextView. inflate creates the tree and
 * bind checks for the text view before building the instance. The card is stored both as the root
 * and as rootCardView.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

public final class LiveIdItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView rootCardView;

  @NonNull
  public final TextView textView;

  private LiveIdItemBinding(@NonNull CardView rootView, @NonNull CardView rootCardView,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.rootCardView = rootCardView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LiveIdItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LiveIdItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation does not attach the view; attachToParent controls the addView call below, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.live_id_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LiveIdItemBinding bind(@NonNull View rootView) {
    // The cast runs before the text lookup, so a root of another type fails with
    // ClassCastException even if textView exists.
    CardView rootCardView = (CardView) rootView;

    TextView textView = ViewBindings.findChildViewById(rootView, R.id.textView);
    if (textView != null) {
      // The same card is passed for both parameters, so getRoot() and rootCardView return one
      // object.
      return new LiveIdItemBinding(rootCardView, rootCardView, textView);
    }
    String missingId = rootView.getResources().getResourceName(R.id.textView);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
