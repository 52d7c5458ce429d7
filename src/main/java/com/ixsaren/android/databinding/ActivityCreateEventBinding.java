/*
 * Finds the create-event form's views once by id and holds them in final fields, so callers skip
 * findViewById. inflate builds the tree from activity_create_event and hands its root to bind.
 * bind looks up each required view under that root and wraps the included progress layout in its
 * own binding. It constructs the object only when every view is present. Any absent view ends
 * binding with a NullPointerException carrying that view's resource name, so a layout edit that
 * drops or renames an id fails on the first bind.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

/**
 * Binding for activity_create_event: the event name, event type and broadcast type inputs with
 * their titles, the archive check box, the create and cancel buttons and the included progress
 * mask.
 */
public final class ActivityCreateEventBinding implements ViewBinding {
  /**
   * Returned by getRoot; every other field is found beneath this ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Fields follow the alphabetical order of their ids, which is also the order in which bind looks
   * them up and the order of the constructor's parameters.
   */
  @NonNull
  public final Button cancelCreateEventBtn;

  @NonNull
  public final CheckBox createArchiveChk;

  @NonNull
  public final TextView createArchiveTxt;

  /**
   * Only the spinner view is bound; its adapter and selection are not touched here.
   */
  @NonNull
  public final Spinner createBroadcastTypeSpinner;

  @NonNull
  public final TextView createBroadcastTypeTxt;

  @NonNull
  public final Button createEventBtn;

  @NonNull
  public final EditText createEventNameEdt;

  @NonNull
  public final TextView createEventNameTxt;

  @NonNull
  public final Spinner createEventTypeSpinner;

  @NonNull
  public final TextView createEventTypeTxt;

  /**
   * The guidelines draw nothing; holding them lets code read or move the constraint positions they
   * define.
   */
  @NonNull
  public final Guideline createGuidelineEnd;

  @NonNull
  public final Guideline createGuidelineStart;

  @NonNull
  public final TextView createTitle;

  @NonNull
  public final Barrier createTitlesBarrier;

  /**
   * Binding of the included progress layout, built from the view that carries the include's id.
   */
  @NonNull
  public final IncludeIxsarenProgressBinding ixsarenProgressInclude;

  private ActivityCreateEventBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button cancelCreateEventBtn, @NonNull CheckBox createArchiveChk,
      @NonNull TextView createArchiveTxt, @NonNull Spinner createBroadcastTypeSpinner,
      @NonNull TextView createBroadcastTypeTxt, @NonNull Button createEventBtn,
      @NonNull EditText createEventNameEdt, @NonNull TextView createEventNameTxt,
      @NonNull Spinner createEventTypeSpinner, @NonNull TextView createEventTypeTxt,
      @NonNull Guideline createGuidelineEnd, @NonNull Guideline createGuidelineStart,
      @NonNull TextView createTitle, @NonNull Barrier createTitlesBarrier,
      @NonNull IncludeIxsarenProgressBinding ixsarenProgressInclude) {
    this.rootView = rootView;
    this.cancelCreateEventBtn = cancelCreateEventBtn;
    this.createArchiveChk = createArchiveChk;
    this.createArchiveTxt = createArchiveTxt;
    this.createBroadcastTypeSpinner = createBroadcastTypeSpinner;
    this.createBroadcastTypeTxt = createBroadcastTypeTxt;
    this.createEventBtn = createEventBtn;
    this.createEventNameEdt = createEventNameEdt;
    this.createEventNameTxt = createEventNameTxt;
    this.createEventTypeSpinner = createEventTypeSpinner;
    this.createEventTypeTxt = createEventTypeTxt;
    this.createGuidelineEnd = createGuidelineEnd;
    this.createGuidelineStart = createGuidelineStart;
    this.createTitle = createTitle;
    this.createTitlesBarrier = createTitlesBarrier;
    this.ixsarenProgressInclude = ixsarenProgressInclude;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreateEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreateEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent, when given, only supplies layout params. Passing attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_create_event, parent, false);
    // The view is added only after inflation, so it lands as the parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreateEventBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup jumps out of this labelled block straight to the throw below with id
    // still set; reaching the return means all fifteen views were found.
    missingId: {
      id = R.id.cancel_create_event_btn;
      // findChildViewById returns the view or null and skips rootView itself, so an id carried
      // only by the root counts as missing.
      Button cancelCreateEventBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelCreateEventBtn == null) {
        break missingId;
      }

      id = R.id.create_archive_chk;
      // A view found under this id but of another class fails with ClassCastException at this
      // assignment, not with the missing-view error.
      CheckBox createArchiveChk = ViewBindings.findChildViewById(rootView, id);
      if (createArchiveChk == null) {
        break missingId;
      }

      id = R.id.create_archive_txt;
      TextView createArchiveTxt = ViewBindings.findChildViewById(rootView, id);
      if (createArchiveTxt == null) {
        break missingId;
      }

      id = R.id.create_broadcast_type_spinner;
      Spinner createBroadcastTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (createBroadcastTypeSpinner == null) {
        break missingId;
      }

      id = R.id.create_broadcast_type_txt;
      TextView createBroadcastTypeTxt = ViewBindings.findChildViewById(rootView, id);
      if (createBroadcastTypeTxt == null) {
        break missingId;
      }

      id = R.id.create_event_btn;
      Button createEventBtn = ViewBindings.findChildViewById(rootView, id);
      if (createEventBtn == null) {
        break missingId;
      }

      id = R.id.create_event_name_edt;
      EditText createEventNameEdt = ViewBindings.findChildViewById(rootView, id);
      if (createEventNameEdt == null) {
        break missingId;
      }

      id = R.id.create_event_name_txt;
      TextView createEventNameTxt = ViewBindings.findChildViewById(rootView, id);
      if (createEventNameTxt == null) {
        break missingId;
      }

      id = R.id.create_event_type_spinner;
      Spinner createEventTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (createEventTypeSpinner == null) {
        break missingId;
      }

      id = R.id.create_event_type_txt;
      TextView createEventTypeTxt = ViewBindings.findChildViewById(rootView, id);
      if (createEventTypeTxt == null) {
        break missingId;
      }

      // The guidelines and the barrier are looked up like any other view.
      id = R.id.create_guideline_end;
      Guideline createGuidelineEnd = ViewBindings.findChildViewById(rootView, id);
      if (createGuidelineEnd == null) {
        break missingId;
      }

      id = R.id.create_guideline_start;
      Guideline createGuidelineStart = ViewBindings.findChildViewById(rootView, id);
      if (createGuidelineStart == null) {
        break missingId;
      }

      id = R.id.create_title;
      TextView createTitle = ViewBindings.findChildViewById(rootView, id);
      if (createTitle == null) {
        break missingId;
      }

      id = R.id.create_titles_barrier;
      // A Barrier is looked up like the guidelines; it must carry this id in the layout, even
      // though it draws nothing.
      Barrier createTitlesBarrier = ViewBindings.findChildViewById(rootView, id);
      if (createTitlesBarrier == null) {
        break missingId;
      }

      // The include carries its own id, which replaces the id of the included FrameLayout root.
      id = R.id.ixsaren_progress_include;
      View ixsarenProgressInclude = ViewBindings.findChildViewById(rootView, id);
      if (ixsarenProgressInclude == null) {
        break missingId;
      }
      // The progress layout's bind receives the include's root view and looks up that layout's own
      // children beneath it.
      IncludeIxsarenProgressBinding binding_ixsarenProgressInclude =
          IncludeIxsarenProgressBinding.bind(ixsarenProgressInclude);

      // The root is a ConstraintLayout or this cast throws ClassCastException.
      return new ActivityCreateEventBinding((ConstraintLayout) rootView, cancelCreateEventBtn,
          createArchiveChk, createArchiveTxt, createBroadcastTypeSpinner, createBroadcastTypeTxt,
          createEventBtn, createEventNameEdt, createEventNameTxt, createEventTypeSpinner,
          createEventTypeTxt, createGuidelineEnd, createGuidelineStart, createTitle,
          createTitlesBarrier, binding_ixsarenProgressInclude);
    }
    // id names the first view that was not found, in field order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
