/*
 * Holds typed references to the twelve text views of the stats layout under one root view. Either
 * inflate adds that layout's views into a caller-supplied parent and then binds against that
 * parent, or bind is called directly on an existing view hierarchy. bind looks up each view by id
 * in a fixed order and stops at the first one that is absent, throwing an exception that names its
 * resource. An instance is built only when every lookup succeeds, so every public field is
 * non-null once an object exists.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

/**
 * A view binding that simplifies the process of referencing views in code.
 */
@SuppressWarnings("all")
public final class StatsBinding implements ViewBinding {
  /**
   * The view the lookups were made under; for instances from inflate this is the parent passed in,
   * not a newly created child view.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatTextView broadcastTime;

  @NonNull
  public final AppCompatTextView broadcastTitle;

  @NonNull
  public final AppCompatTextView connectionName;

  @NonNull
  public final AppCompatTextView connectionName1;

  @NonNull
  public final AppCompatTextView connectionName2;

  @NonNull
  public final AppCompatTextView connectionOffAir;

  @NonNull
  public final AppCompatTextView connectionOnAir;

  @NonNull
  public final AppCompatTextView connectionStatus;

  @NonNull
  public final AppCompatTextView connectionStatus1;

  @NonNull
  public final AppCompatTextView connectionStatus2;

  @NonNull
  public final AppCompatTextView fps;

  @NonNull
  public final AppCompatTextView zoomRatio;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private StatsBinding(@NonNull View rootView, @NonNull AppCompatTextView broadcastTime,
      @NonNull AppCompatTextView broadcastTitle, @NonNull AppCompatTextView connectionName,
      @NonNull AppCompatTextView connectionName1, @NonNull AppCompatTextView connectionName2,
      @NonNull AppCompatTextView connectionOffAir, @NonNull AppCompatTextView connectionOnAir,
      @NonNull AppCompatTextView connectionStatus, @NonNull AppCompatTextView connectionStatus1,
      @NonNull AppCompatTextView connectionStatus2, @NonNull AppCompatTextView fps,
      @NonNull AppCompatTextView zoomRatio) {
    this.rootView = rootView;
    this.broadcastTime = broadcastTime;
    this.broadcastTitle = broadcastTitle;
    this.connectionName = connectionName;
    this.connectionName1 = connectionName1;
    this.connectionName2 = connectionName2;
    this.connectionOffAir = connectionOffAir;
    this.connectionOnAir = connectionOnAir;
    this.connectionStatus = connectionStatus;
    this.connectionStatus1 = connectionStatus1;
    this.connectionStatus2 = connectionStatus2;
    this.fps = fps;
    this.zoomRatio = zoomRatio;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflating with a non-null root attaches the layout's views to parent directly and returns no
   * separate root to bind against, so bind(parent) searches the parent itself.
   */
  @NonNull
  public static StatsBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // A null parent is rejected here with the message parent, even though the annotation already
    // marks it non-null.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.stats, parent);
    return bind(parent);
  }

  /**
   * Each lookup assigns id before searching, so when a view is missing the break leaves id holding
   * that view's id; e.g. if broadcast_time and broadcast_title exist but connection_name does not,
   * the block exits at the third check and the exception names connection_name.
   */
  @NonNull
  public static StatsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.broadcast_time;
      // findChildViewById returns its result typed by the assignment target, so a view with this
      // id but a different class fails here with ClassCastException rather than reaching the null
      // check.
      AppCompatTextView broadcastTime = ViewBindings.findChildViewById(rootView, id);
      if (broadcastTime == null) {
        break missingId;
      }

      id = R.id.broadcast_title;
      AppCompatTextView broadcastTitle = ViewBindings.findChildViewById(rootView, id);
      if (broadcastTitle == null) {
        break missingId;
      }

      id = R.id.connection_name;
      AppCompatTextView connectionName = ViewBindings.findChildViewById(rootView, id);
      if (connectionName == null) {
        break missingId;
      }

      id = R.id.connection_name1;
      AppCompatTextView connectionName1 = ViewBindings.findChildViewById(rootView, id);
      if (connectionName1 == null) {
        break missingId;
      }

      id = R.id.connection_name2;
      AppCompatTextView connectionName2 = ViewBindings.findChildViewById(rootView, id);
      if (connectionName2 == null) {
        break missingId;
      }

      id = R.id.connection_off_air;
      AppCompatTextView connectionOffAir = ViewBindings.findChildViewById(rootView, id);
      if (connectionOffAir == null) {
        break missingId;
      }

      id = R.id.connection_on_air;
      AppCompatTextView connectionOnAir = ViewBindings.findChildViewById(rootView, id);
      if (connectionOnAir == null) {
        break missingId;
      }

      id = R.id.connection_status;
      AppCompatTextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connection_status1;
      AppCompatTextView connectionStatus1 = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus1 == null) {
        break missingId;
      }

      id = R.id.connection_status2;
      AppCompatTextView connectionStatus2 = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus2 == null) {
        break missingId;
      }

      id = R.id.fps;
      AppCompatTextView fps = ViewBindings.findChildViewById(rootView, id);
      if (fps == null) {
        break missingId;
      }

      id = R.id.zoom_ratio;
      AppCompatTextView zoomRatio = ViewBindings.findChildViewById(rootView, id);
      if (zoomRatio == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned non-null views.
      return new StatsBinding(rootView, broadcastTime, broadcastTitle, connectionName,
          connectionName1, connectionName2, connectionOffAir, connectionOnAir, connectionStatus,
          connectionStatus1, connectionStatus2, fps, zoomRatio);
    }
    // getResourceName turns the numeric id left by the last lookup into its package-qualified
    // resource name, so the message identifies which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
