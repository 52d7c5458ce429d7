// Stand-in for the streaming library's builder of StreamerGL (com.dorsara.libstream), which no
// registry serves: collects the listener, cameras, camera, encoder and buffer settings, preview
// surface and overlays.
package com.dorsara.libstream;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StreamerGLBuilder {

    /**
     * An overlay bitmap drawn over the video: scale is relative to the video width, x and y are
     * the top-left corner as fractions of the video size.
     */
    public static class OverlayConfig {
        public final Bitmap bitmap;
        public final float scale;
        public final float x;
        public final float y;

        public OverlayConfig(Bitmap bitmap, float scale, float x, float y) {
            this.bitmap = bitmap;
            this.scale = scale;
            this.x = x;
            this.y = y;
        }
    }

    Streamer.Listener mListener;
    final List<String> mCameraIds = new ArrayList<>();
    final List<Streamer.Size> mCameraSizes = new ArrayList<>();
    String mVideoCodec = MediaFormat.MIMETYPE_VIDEO_AVC;
    Streamer.FpsRange mFpsRange;
    Streamer.FOCUS_MODE mFocusMode = Streamer.FOCUS_MODE.CONTINUOUS_VIDEO;
    int mExposureCompensation;
    int mVideoStabilizationMode;
    int mOpticalStabilizationMode;
    int mKeyFrameInterval = 2;
    int mBitRate = 2_000_000;
    int mSampleRate = 44100;
    int mChannelCount = 1;
    int mAudioSource;
    int mMaxBufferItems = 600;
    boolean mInterleavedBuffer;
    boolean mAdjustStreamOrientation;
    boolean mHorizon;
    Streamer.ORIENTATION mVideoOrientation = Streamer.ORIENTATION.LANDSCAPE;
    int mDisplayRotation;
    Surface mSurface;
    Streamer.Size mSurfaceSize;
    List<OverlayConfig> mOverlays;

    public StreamerGLBuilder setListener(Streamer.Listener listener) {
        mListener = listener;
        return this;
    }

    public StreamerGLBuilder addCamera(String cameraId, Streamer.Size videoSize) {
        mCameraIds.add(cameraId);
        mCameraSizes.add(videoSize);
        return this;
    }

    public StreamerGLBuilder setVideoCodec(String mimeType) {
        mVideoCodec = mimeType;
        return this;
    }

    /**
     * Null leaves the frame rate to the camera.
     */
    public StreamerGLBuilder setFpsRange(Streamer.FpsRange fpsRange) {
        mFpsRange = fpsRange;
        return this;
    }

    public StreamerGLBuilder setFocusMode(Streamer.FOCUS_MODE focusMode) {
        mFocusMode = focusMode;
        return this;
    }

    public StreamerGLBuilder setExposureCompensation(int exposureCompensation) {
        mExposureCompensation = exposureCompensation;
        return this;
    }

    public StreamerGLBuilder setStabilization(int videoMode, int opticalMode) {
        mVideoStabilizationMode = videoMode;
        mOpticalStabilizationMode = opticalMode;
        return this;
    }

    public StreamerGLBuilder setKeyFrameInterval(int seconds) {
        mKeyFrameInterval = seconds;
        return this;
    }

    public StreamerGLBuilder setBitRate(int bitRate) {
        mBitRate = bitRate;
        return this;
    }

    public StreamerGLBuilder setAudioConfig(int sampleRate, int channelCount, int audioSource) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mAudioSource = audioSource;
        return this;
    }

    public StreamerGLBuilder setBuffer(int maxItems, boolean interleaved) {
        mMaxBufferItems = maxItems;
        mInterleavedBuffer = interleaved;
        return this;
    }

    public StreamerGLBuilder setAdjustStreamOrientation(boolean adjust) {
        mAdjustStreamOrientation = adjust;
        return this;
    }

    public StreamerGLBuilder setHorizon(boolean horizon) {
        mHorizon = horizon;
        return this;
    }

    public StreamerGLBuilder setVideoOrientation(Streamer.ORIENTATION orientation) {
        mVideoOrientation = orientation;
        return this;
    }

    public StreamerGLBuilder setDisplayRotation(int rotation) {
        mDisplayRotation = rotation;
        return this;
    }

    public StreamerGLBuilder setSurface(Surface surface, Streamer.Size surfaceSize) {
        mSurface = surface;
        mSurfaceSize = surfaceSize;
        return this;
    }

    public StreamerGLBuilder setOverlays(OverlayConfig[] overlays) {
        mOverlays = new ArrayList<>(Arrays.asList(overlays));
        return this;
    }

    public StreamerGL build() {
        if (mListener == null) {
            throw new IllegalStateException("listener is not set");
        }
        return new StreamerGL(this);
    }
}
