/*
 * Wraps the vumeter layout's single AudioLevelMeter view. inflate adds the layout into a required
 * parent and binds against that parent, while bind alone works on any existing hierarchy. Either
 * way, construction happens only if a descendant with the audio_level_meter id is found.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;
import com.dorsara.streamer.AudioLevelMeter;

/**
 * A view binding that simplifies the process of referencing views in code.
 */
@SuppressWarnings("all")
public final class VumeterBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AudioLevelMeter audioLevelMeter;

  /**
   * Only bind calls this, after the meter lookup has returned non-null.
   */
  private VumeterBinding(@NonNull View rootView, @NonNull AudioLevelMeter audioLevelMeter) {
    this.rootView = rootView;
    this.audioLevelMeter = audioLevelMeter;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static VumeterBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.vumeter, parent);
    return bind(parent);
  }

  @NonNull
  public static VumeterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.audio_level_meter;
      AudioLevelMeter audioLevelMeter = ViewBindings.findChildViewById(rootView, id);
      if (audioLevelMeter == null) {
        break missingId;
      }

      return new VumeterBinding(rootView, audioLevelMeter);
    }
    // Reached only through the break above, so id is audio_level_meter here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
