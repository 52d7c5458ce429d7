/*
 * Builds one CameraInfo per camera, taking the Camera2 or legacy path from the caller's flag. The
 * Camera2 path reads characteristics without opening any camera. The legacy path opens each camera
 * briefly to read its parameters and releases it at once. Fields the device does not report keep
 * their defaults. Failures end or shorten the list instead of reaching the caller.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Range;
import android.util.Rational;

import com.dorsara.libstream.Streamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's cameras through the Camera2 API, or through the old Camera API when Camera2
 * is not used. The old API reports fps ranges scaled by 1000.
 */
public final class CameraManager {
    private static final String TAG = "CameraManager";

    private CameraManager() {
    }

    public static List<CameraInfo> getCameraList(Context context, boolean camera2) {
        return camera2 ? getCamera2List(context) : getCamera1List();
    }

    private static List<CameraInfo> getCamera2List(Context context) {
        final List<CameraInfo> list = new ArrayList<>();
        final android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // A CameraAccessException anywhere in this loop ends the listing, but the cameras
            // added before it are still returned.
            for (String cameraId : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                final CameraInfo info = new CameraInfo(cameraId);

                final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Only a front lens counts as not back, so a missing value or an external lens
                // counts as back.
                info.lensFacingBack = facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT;

                final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    // Sizes the camera can output to MediaRecorder become the record sizes.
                    final android.util.Size[] sizes = map.getOutputSizes(MediaRecorder.class);
                    if (sizes != null) {
                        info.recordSizes = new Streamer.Size[sizes.length];
                        for (int i = 0; i < sizes.length; i++) {
                            info.recordSizes[i] = new Streamer.Size(sizes[i].getWidth(), sizes[i].getHeight());
                        }
                    }
                }

                // Camera2 reports plain frames per second, such as [15, 30].
                final Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                if (ranges != null) {
                    info.fpsRanges = new Streamer.FpsRange[ranges.length];
                    for (int i = 0; i < ranges.length; i++) {
                        info.fpsRanges[i] = new Streamer.FpsRange(ranges[i].getLower(), ranges[i].getUpper());
                    }
                }

                final Range<Integer> exposure = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                final Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                // Exposure is filled only when both range and step are present. Otherwise it stays
                // 0..0 with step 0.
                if (exposure != null && step != null) {
                    info.minExposure = exposure.getLower();
                    info.maxExposure = exposure.getUpper();
                    // A rational step such as 1/3 becomes about 0.333.
                    info.exposureStep = step.floatValue();
                }
                list.add(info);
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Camera2 list failed", e);
        }
        return list;
    }

    private static List<CameraInfo> getCamera1List() {
        final List<CameraInfo> list = new ArrayList<>();
        // Legacy ids are the indexes 0..n-1 written as strings.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            final CameraInfo info = new CameraInfo(Integer.toString(i));
            info.lensFacingBack = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;

            final Camera.Parameters params;
            try {
                // Opening throws when the camera is busy or not permitted, and that camera is then
                // left out of the list.
                final Camera camera = Camera.open(i);
                params = camera.getParameters();
                // Released right after reading, so the camera is free for later use.
                camera.release();
            } catch (RuntimeException e) {
                Log.e(TAG, "Camera " + i + " is not available", e);
                continue;
            }

            // Null means video sizes are the same as preview sizes.
            List<Camera.Size> sizes = params.getSupportedVideoSizes();
            if (sizes == null) {
                sizes = params.getSupportedPreviewSizes();
            }
            if (sizes != null) {
                info.recordSizes = new Streamer.Size[sizes.size()];
                for (int j = 0; j < sizes.size(); j++) {
                    info.recordSizes[j] = new Streamer.Size(sizes.get(j).width, sizes.get(j).height);
                }
            }

            // Copied as reported, without dividing, e.g. [15000, 30000].
            final List<int[]> ranges = params.getSupportedPreviewFpsRange();
            if (ranges != null) {
                info.fpsRanges = new Streamer.FpsRange[ranges.size()];
                for (int j = 0; j < ranges.size(); j++) {
                    // Each int[] is indexed by the API's MIN and MAX index constants.
                    info.fpsRanges[j] = new Streamer.FpsRange(ranges.get(j)[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                            ranges.get(j)[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                }
            }

            // Always set on this path. A camera without exposure compensation reports 0 for both
            // limits.
            info.minExposure = params.getMinExposureCompensation();
            info.maxExposure = params.getMaxExposureCompensation();
            info.exposureStep = params.getExposureCompensationStep();
            list.add(info);
        }
        return list;
    }
}
