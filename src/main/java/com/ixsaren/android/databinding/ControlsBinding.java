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
 * Binding for the controls merge layout: the broadcast (capture) button and the settings, mute and
 * flash buttons. Its root is the view it was bound over, not a view of the layout.
 */
public final class ControlsBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton btnCapture;

  @NonNull
  public final ImageButton btnFlash;

  @NonNull
  public final ImageButton btnMute;

  @NonNull
  public final ImageButton btnSettings;

  private ControlsBinding(@NonNull View rootView, @NonNull ImageButton btnCapture,
      @NonNull ImageButton btnFlash, @NonNull ImageButton btnMute,
      @NonNull ImageButton btnSettings) {
    this.rootView = rootView;
    this.btnCapture = btnCapture;
    this.btnFlash = btnFlash;
    this.btnMute = btnMute;
    this.btnSettings = btnSettings;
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
  public static ControlsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.controls, parent);
    return bind(parent);
  }

  @NonNull
  public static ControlsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_capture;
      ImageButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btn_flash;
      ImageButton btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btn_mute;
      ImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      return new ControlsBinding(rootView, btnCapture, btnFlash, btnMute, btnSettings);
    }
    // Reached only through a break, so id is the first button not found under rootView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
