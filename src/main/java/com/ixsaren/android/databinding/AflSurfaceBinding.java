package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;
import com.dorsara.streamer.AspectFrameLayout;

/**
 * Binding for afl_surface: the camera preview SurfaceView inside the AspectFrameLayout that keeps
 * it at the video's aspect ratio.
 */
public final class AflSurfaceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AspectFrameLayout previewAfl;

  @NonNull
  public final SurfaceView surfaceView;

  private AflSurfaceBinding(@NonNull FrameLayout rootView, @NonNull AspectFrameLayout previewAfl,
      @NonNull SurfaceView surfaceView) {
    this.rootView = rootView;
    this.previewAfl = previewAfl;
    this.surfaceView = surfaceView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AflSurfaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AflSurfaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent, when given, only supplies layout params. Passing attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.afl_surface, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AflSurfaceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.preview_afl;
      AspectFrameLayout previewAfl = ViewBindings.findChildViewById(rootView, id);
      if (previewAfl == null) {
        break missingId;
      }

      id = R.id.surface_view;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the layout is not a FrameLayout.
      return new AflSurfaceBinding((FrameLayout) rootView, previewAfl, surfaceView);
    }
    // id names the first view not found; preview_afl is checked before surface_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
