// Stand-in for the streaming library's camera streamer (com.dorsara.libstream.StreamerGL), which
// no registry serves: a device, not rebuilt. It keeps the camera state (active camera, torch,
// zoom, focus, overlays, preview surface) and the camera settings it is given, and while capture
// runs its "encoder" makes one frame per 1/fps second (the top of the fps range, 30 without one),
// sized from the bit rate (the NAL separator, then the NAL header), with a key frame every
// key-frame interval. A snapshot is a real image file of the video size in a solid colour with the
// overlays drawn on it.
package com.dorsara.libstream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StreamerGL extends Streamer {
    private static final float MAX_ZOOM = 4.0f;
    private static final int DEFAULT_FPS = 30;

    private final List<String> mCameraIds;
    private final List<Size> mCameraSizes;
    private int mActiveCamera;
    private final String mVideoCodec;
    private final int mFps;
    private final int mKeyFrameInterval;
    private volatile int mBitRate;
    private final ORIENTATION mVideoOrientation;
    private int mDisplayRotation;
    private Surface mSurface;
    private Size mSurfaceSize;
    private List<StreamerGLBuilder.OverlayConfig> mOverlays = new ArrayList<>();
    private boolean mTorch;
    private FOCUS_MODE mFocusMode;
    private final int mExposureCompensation;
    private final int mVideoStabilizationMode;
    private final int mOpticalStabilizationMode;
    private final boolean mAdjustStreamOrientation;
    private final boolean mHorizon;

    private ScheduledFuture<?> mVideoTask;
    private long mVideoFrames;
    private long mVideoStartUs;
    private volatile double mFpsMeasured;
    private long mFpsWindowStart;
    private int mFpsWindowFrames;

    StreamerGL(StreamerGLBuilder b) {
        super(b.mListener, b.mSampleRate, b.mChannelCount, b.mAudioSource, b.mMaxBufferItems, b.mInterleavedBuffer);
        mCameraIds = b.mCameraIds;
        mCameraSizes = b.mCameraSizes;
        mVideoCodec = b.mVideoCodec;
        // The old camera API gives fps ranges scaled by 1000.
        int fps = b.mFpsRange == null ? DEFAULT_FPS : b.mFpsRange.fpsMax;
        mFps = fps >= 1000 ? fps / 1000 : fps;
        mFocusMode = b.mFocusMode;
        mExposureCompensation = b.mExposureCompensation;
        mVideoStabilizationMode = b.mVideoStabilizationMode;
        mOpticalStabilizationMode = b.mOpticalStabilizationMode;
        mAdjustStreamOrientation = b.mAdjustStreamOrientation;
        mHorizon = b.mHorizon;
        mKeyFrameInterval = b.mKeyFrameInterval;
        mBitRate = b.mBitRate;
        mVideoOrientation = b.mVideoOrientation;
        mDisplayRotation = b.mDisplayRotation;
        mSurface = b.mSurface;
        mSurfaceSize = b.mSurfaceSize;
        if (b.mOverlays != null) {
            mOverlays = b.mOverlays;
        }
    }

    @Override
    public void startVideoCapture() {
        if (mVideoTask != null) {
            return;
        }
        if (mCameraIds.isEmpty()) {
            post(() -> mListener.onVideoCaptureStateChanged(CAPTURE_STATE.FAILED));
            return;
        }
        StreamBuffer.VideoFormat format = new StreamBuffer.VideoFormat();
        format.mimeType = mVideoCodec;
        if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mVideoCodec)) {
            format.vps = new byte[] {0x40, 0x01, 0x0c};
            format.sps = new byte[] {0x42, 0x01, 0x01};
            format.pps = new byte[] {0x44, 0x01, (byte) 0xc1};
        } else {
            format.sps = new byte[] {0x67, 0x42, (byte) 0xc0, 0x1f};
            format.pps = new byte[] {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        }
        mStreamBuffer.setVideoFormat(format);
        mVideoFrames = 0;
        mVideoStartUs = System.nanoTime() / 1000;
        mVideoTask = mEngine.scheduleAtFixedRate(this::produceVideo, 0, 1_000_000L / mFps, TimeUnit.MICROSECONDS);
        post(() -> mListener.onVideoCaptureStateChanged(CAPTURE_STATE.STARTED));
    }

    private void produceVideo() {
        boolean keyFrame = mVideoFrames % ((long) mFps * mKeyFrameInterval) == 0;
        long pts = System.nanoTime() / 1000 - mVideoStartUs + 1;
        int size = Math.max(16, mBitRate / 8 / mFps);
        MediaFrame frame = MediaFrame.createVideo(pts, mVideoCodec, size);
        System.arraycopy(VideoListener.NAL_SEPARATOR, 0, frame.getBuffer(), 0, frame.getSeparatorLength());
        frame.getBuffer()[frame.getSeparatorLength()] = (byte) (keyFrame ? 0x65 : 0x41);
        frame.setPts(pts);
        frame.setFlags(keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        mStreamBuffer.onVideoFrame(frame);
        mVideoFrames++;

        long now = System.nanoTime();
        mFpsWindowFrames++;
        if (mFpsWindowStart == 0) {
            mFpsWindowStart = now;
        } else if (now - mFpsWindowStart >= 1_000_000_000L) {
            mFpsMeasured = mFpsWindowFrames * 1e9 / (now - mFpsWindowStart);
            mFpsWindowStart = now;
            mFpsWindowFrames = 0;
        }
    }

    @Override
    public void stopVideoCapture() {
        if (mVideoTask != null) {
            mVideoTask.cancel(false);
            mVideoTask = null;
            mFpsMeasured = 0;
            mFpsWindowStart = 0;
            mFpsWindowFrames = 0;
            post(() -> mListener.onVideoCaptureStateChanged(CAPTURE_STATE.STOPPED));
        }
    }

    @Override
    public void changeBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    @Override
    public double getFps() {
        return mFpsMeasured;
    }

    @Override
    public boolean isZoomSupported() {
        return mVideoTask != null;
    }

    @Override
    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public Size getActiveCameraVideoSize() {
        return mCameraIds.isEmpty() ? null : mCameraSizes.get(mActiveCamera);
    }

    public String getActiveCameraId() {
        return mCameraIds.isEmpty() ? null : mCameraIds.get(mActiveCamera);
    }

    /**
     * Switches to the next camera; zoom and torch start over on the new one.
     */
    public void flip() {
        if (mCameraIds.size() < 2) {
            return;
        }
        mActiveCamera = (mActiveCamera + 1) % mCameraIds.size();
        mZoom = 1.0f;
        mTorch = false;
    }

    public boolean toggleTorch() {
        if (mVideoTask != null) {
            mTorch = !mTorch;
        }
        return mTorch;
    }

    public boolean isTorchOn() {
        return mTorch;
    }

    public boolean focus(FOCUS_MODE focusMode) {
        if (mVideoTask == null) {
            return false;
        }
        mFocusMode = focusMode;
        return true;
    }

    public FOCUS_MODE getFocusMode() {
        return mFocusMode;
    }

    public void setSurface(Surface surface, Size surfaceSize) {
        mSurface = surface;
        mSurfaceSize = surfaceSize;
    }

    public void setDisplayRotation(int displayRotation) {
        mDisplayRotation = displayRotation;
    }

    public void setSurfaceSize(Size surfaceSize) {
        mSurfaceSize = surfaceSize;
    }

    public Size getSurfaceSize() {
        return mSurfaceSize;
    }

    public void setOverlays(List<StreamerGLBuilder.OverlayConfig> overlays) {
        mOverlays = new ArrayList<>(overlays);
    }

    /**
     * New content of the overlay bitmaps at these indexes. The stand-in reads the bitmaps whenever
     * it draws (takeSnapshot), so there is nothing to upload here.
     */
    public void updateOverlays(int[] indexes) {
    }

    public List<StreamerGLBuilder.OverlayConfig> getOverlays() {
        return mOverlays;
    }

    public boolean takeSnapshot(File file, Bitmap.CompressFormat format, int quality) {
        Size size = getActiveCameraVideoSize();
        if (size == null || mVideoTask == null) {
            return false;
        }
        // With horizon on the video stays landscape however the device is held.
        if (mVideoOrientation == ORIENTATION.PORTRAIT && !mHorizon) {
            size = new Size(size.height, size.width);
        }
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Exposure compensation lightens or darkens the picture a step at a time.
        int grey = Math.max(0, Math.min(255, 0x44 + 0x10 * mExposureCompensation));
        canvas.drawColor(Color.rgb(grey, grey, grey));
        for (StreamerGLBuilder.OverlayConfig overlay : mOverlays) {
            Matrix matrix = new Matrix();
            float scale = overlay.scale * size.width / overlay.bitmap.getWidth();
            matrix.setScale(scale, scale);
            matrix.postTranslate(overlay.x * size.width, overlay.y * size.height);
            canvas.drawBitmap(overlay.bitmap, matrix, null);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }
}
