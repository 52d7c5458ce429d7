/*
 * Wraps R.layout.dialog_speedtest_progress, a ConstraintLayout holding a progress bar, barriers, a
 * separator image and pairs of title and result text views. inflate creates the tree and passes
 * its root to bind. bind resolves twelve children by id in a fixed order and takes the root itself
 * as speedTestParent. It then builds the instance through the private constructor. If any child is
 * absent, no instance is created and a NullPointerException names the first id that failed.
 */
package com.ixsaren.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixsaren.android.R;

public final class DialogSpeedtestProgressBinding implements ViewBinding {
  /**
   * Holds the same object as speedTestParent, because both are set from the root view in bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrierPing;

  @NonNull
  public final Barrier barrierPingLeft;

  @NonNull
  public final ProgressBar progressAnimation;

  @NonNull
  public final ImageView separator;

  @NonNull
  public final TextView speedProgressText;

  /**
   * Not looked up by id; bind fills it with the root view, so changing it changes the whole dialog
   * layout.
   */
  @NonNull
  public final ConstraintLayout speedTestParent;

  @NonNull
  public final TextView speedcheckBitrateResult;

  @NonNull
  public final TextView speedcheckPingResult;

  @NonNull
  public final TextView speedcheckPingTitle;

  @NonNull
  public final TextView speedcheckServerResult;

  @NonNull
  public final TextView speedcheckServerTitle;

  @NonNull
  public final TextView speedcheckUploadResult;

  @NonNull
  public final TextView speedcheckUploadTitle;

  /**
   * Parameters arrive in the same order as the lookups in bind. Reordering one side without the
   * other would put views into the wrong fields, because several parameters share the TextView
   * type.
   */
  private DialogSpeedtestProgressBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierPing, @NonNull Barrier barrierPingLeft,
      @NonNull ProgressBar progressAnimation, @NonNull ImageView separator,
      @NonNull TextView speedProgressText, @NonNull ConstraintLayout speedTestParent,
      @NonNull TextView speedcheckBitrateResult, @NonNull TextView speedcheckPingResult,
      @NonNull TextView speedcheckPingTitle, @NonNull TextView speedcheckServerResult,
      @NonNull TextView speedcheckServerTitle, @NonNull TextView speedcheckUploadResult,
      @NonNull TextView speedcheckUploadTitle) {
    this.rootView = rootView;
    this.barrierPing = barrierPing;
    this.barrierPingLeft = barrierPingLeft;
    this.progressAnimation = progressAnimation;
    this.separator = separator;
    this.speedProgressText = speedProgressText;
    this.speedTestParent = speedTestParent;
    this.speedcheckBitrateResult = speedcheckBitrateResult;
    this.speedcheckPingResult = speedcheckPingResult;
    this.speedcheckPingTitle = speedcheckPingTitle;
    this.speedcheckServerResult = speedcheckServerResult;
    this.speedcheckServerTitle = speedcheckServerTitle;
    this.speedcheckUploadResult = speedcheckUploadResult;
    this.speedcheckUploadTitle = speedcheckUploadTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSpeedtestProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSpeedtestProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. With attachToParent true, the addView call
    // below needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_speedtest_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSpeedtestProgressBinding bind(@NonNull View rootView) {
    int id;
    // Every step writes its id before searching, so the break leaves id at the first missing view.
    // If separator and speedcheck_ping_title are both absent, id holds separator, because that
    // lookup runs earlier.
    missingId: {
      id = R.id.barrier_ping;
      Barrier barrierPing = ViewBindings.findChildViewById(rootView, id);
      if (barrierPing == null) {
        break missingId;
      }

      id = R.id.barrier_ping_left;
      Barrier barrierPingLeft = ViewBindings.findChildViewById(rootView, id);
      if (barrierPingLeft == null) {
        break missingId;
      }

      id = R.id.progress_animation;
      ProgressBar progressAnimation = ViewBindings.findChildViewById(rootView, id);
      if (progressAnimation == null) {
        break missingId;
      }

      id = R.id.separator;
      ImageView separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.speed_progress_text;
      TextView speedProgressText = ViewBindings.findChildViewById(rootView, id);
      if (speedProgressText == null) {
        break missingId;
      }

      // The lookup helper searches only beneath the root, so the root's own view is obtained by
      // cast, not by id.
      ConstraintLayout speedTestParent = (ConstraintLayout) rootView;

      id = R.id.speedcheck_bitrate_result;
      TextView speedcheckBitrateResult = ViewBindings.findChildViewById(rootView, id);
      if (speedcheckBitrateResult == null) {
        break missingId;
      }

      id = R.id.speedcheck_ping_result;
      TextView speedcheckPingResult = ViewBindings.findChildViewById(rootView, id);
      if (speedcheckPingResult == null) {
        break missingId;
      }

      id = R.id.speedcheck_ping_title;
      TextView speedcheckPingTitle = ViewBindings.findChildViewById(rootView, id);
      if (speedcheckPingTitle == null) {
        break missingId;
      }

      id = R.id.speedcheck_server_result;
      TextView speedcheckServerResult = ViewBindings.findChildViewById(rootView, id);
      if (speedcheckServerResult == null) {
        break missingId;
      }

      id = R.id.speedcheck_server_title;
      TextView speedcheckServerTitle = ViewBindings.findChildViewById(rootView, id);
      if (speedcheckServerTitle == null) {
        break missingId;
      }

      id = R.id.speedcheck_upload_result;
      TextView speedcheckUploadResult = ViewBindings.findChildViewById(rootView, id);
      if (speedcheckUploadResult == null) {
        break missingId;
      }

      id = R.id.speedcheck_upload_title;
      TextView speedcheckUploadTitle = ViewBindings.findChildViewById(rootView, id);
      if (speedcheckUploadTitle == null) {
        break missingId;
      }

      // Thirteen views plus the root go to the constructor; the root is cast again, which throws
      // ClassCastException if it is not a ConstraintLayout.
      return new DialogSpeedtestProgressBinding((ConstraintLayout) rootView, barrierPing,
          barrierPingLeft, progressAnimation, separator, speedProgressText, speedTestParent,
          speedcheckBitrateResult, speedcheckPingResult, speedcheckPingTitle,
          speedcheckServerResult, speedcheckServerTitle, speedcheckUploadResult,
          speedcheckUploadTitle);
    }
    // The message carries the resource name, e.g. "com.ixsaren.android:id/separator" when the
    // separator image is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // No partly bound instance escapes: the method either returns with every field set or throws.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
