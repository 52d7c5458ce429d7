/*
 * Wraps the views of R.layout.custom_choice_dialog: a title, a list and two buttons. inflate
 * builds the view tree and hands its root to bind. bind looks up each required child by id and
 * either returns an instance holding all four or throws. Instances come only from these static
 * factories, since the constructor is private and every field is final. Callers then read the
 * views straight from the public fields.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

public final class CustomChoiceDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button choiceButtonLeft;

  @NonNull
  public final Button choiceButtonRight;

  @NonNull
  public final RecyclerView choiceDialogList;

  @NonNull
  public final TextView choiceDialogTitle;

  private CustomChoiceDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button choiceButtonLeft, @NonNull Button choiceButtonRight,
      @NonNull RecyclerView choiceDialogList, @NonNull TextView choiceDialogTitle) {
    this.rootView = rootView;
    this.choiceButtonLeft = choiceButtonLeft;
    this.choiceButtonRight = choiceButtonRight;
    this.choiceDialogList = choiceDialogList;
    this.choiceDialogTitle = choiceDialogTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomChoiceDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's own layout attributes are not turned into layout parameters,
    // because no container is given to build them from; the caller attaches the view later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomChoiceDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false, so the parent only supplies layout parameters; attaching
    // is a separate step below. When attachToParent is true, parent must be non-null, or addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.custom_choice_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomChoiceDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break out of this labelled block leaves id
    // naming the first missing view in the order checked. For example, a layout lacking both
    // buttons reports choice_button_left, not choice_button_right.
    missingId: {
      id = R.id.choice_button_left;
      Button choiceButtonLeft = ViewBindings.findChildViewById(rootView, id);
      if (choiceButtonLeft == null) {
        break missingId;
      }

      id = R.id.choice_button_right;
      Button choiceButtonRight = ViewBindings.findChildViewById(rootView, id);
      if (choiceButtonRight == null) {
        break missingId;
      }

      id = R.id.choice_dialog_list;
      RecyclerView choiceDialogList = ViewBindings.findChildViewById(rootView, id);
      if (choiceDialogList == null) {
        break missingId;
      }

      id = R.id.choice_dialog_title;
      TextView choiceDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (choiceDialogTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout, even
      // when all four children were found.
      return new CustomChoiceDialogBinding((ConstraintLayout) rootView, choiceButtonLeft,
          choiceButtonRight, choiceDialogList, choiceDialogTitle);
    }
    // Turns the numeric id into its resource name for the message, e.g.
    // "com.ixsaren.android:id/choice_dialog_list".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
