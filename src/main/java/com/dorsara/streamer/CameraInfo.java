/*
 * Mutable holder for one camera's capabilities, filled by CameraManager.
 */
package com.dorsara.streamer;

import com.dorsara.libstream.Streamer;

/**
 * What the settings and the streamer need to know about one camera. Exposure values are steps of
 * exposureStep EV between minExposure and maxExposure.
 */
public final class CameraInfo {
    public final String cameraId;
    public boolean lensFacingBack;
    /**
     * Empty rather than null by default, so callers can test length when no sizes are reported.
     */
    public Streamer.Size[] recordSizes = new Streamer.Size[0];
    /**
     * Stays null when no ranges are reported.
     */
    public Streamer.FpsRange[] fpsRanges;
    public int minExposure;
    public int maxExposure;
    public float exposureStep;

    public CameraInfo(String cameraId) {
        this.cameraId = cameraId;
    }
}
