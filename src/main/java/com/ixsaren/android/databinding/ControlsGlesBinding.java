package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

/**
 * Binding for the controls_gles merge layout: camera flip, snapshot, overlay position, scoreboard
 * and zoom buttons. Its root is the view it was bound over, not a view of the layout.
 */
public final class ControlsGlesBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton btnFlip;

  @NonNull
  public final ImageButton btnOverlayLocation;

  @NonNull
  public final ImageButton btnScore;

  @NonNull
  public final ImageButton btnShoot;

  @NonNull
  public final ImageButton btnZoomMinus;

  @NonNull
  public final ImageButton btnZoomPlus;

  private ControlsGlesBinding(@NonNull View rootView, @NonNull ImageButton btnFlip,
      @NonNull ImageButton btnOverlayLocation, @NonNull ImageButton btnScore,
      @NonNull ImageButton btnShoot, @NonNull ImageButton btnZoomMinus,
      @NonNull ImageButton btnZoomPlus) {
    this.rootView = rootView;
    this.btnFlip = btnFlip;
    this.btnOverlayLocation = btnOverlayLocation;
    this.btnScore = btnScore;
    this.btnShoot = btnShoot;
    this.btnZoomMinus = btnZoomMinus;
    this.btnZoomPlus = btnZoomPlus;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * This inflates the merge layout straight into parent and binds parent, so getRoot returns
   * parent. A null parent throws before inflation.
   */
  @NonNull
  public static ControlsGlesBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.controls_gles, parent);
    return bind(parent);
  }

  @NonNull
  public static ControlsGlesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_flip;
      ImageButton btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btn_overlay_location;
      ImageButton btnOverlayLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayLocation == null) {
        break missingId;
      }

      id = R.id.btn_score;
      ImageButton btnScore = ViewBindings.findChildViewById(rootView, id);
      if (btnScore == null) {
        break missingId;
      }

      id = R.id.btn_shoot;
      ImageButton btnShoot = ViewBindings.findChildViewById(rootView, id);
      if (btnShoot == null) {
        break missingId;
      }

      id = R.id.btn_zoom_minus;
      ImageButton btnZoomMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomMinus == null) {
        break missingId;
      }

      id = R.id.btn_zoom_plus;
      ImageButton btnZoomPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomPlus == null) {
        break missingId;
      }

      return new ControlsGlesBinding(rootView, btnFlip, btnOverlayLocation, btnScore, btnShoot,
          btnZoomMinus, btnZoomPlus);
    }
    // Reached only through a break, so id is the first button not found under rootView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
