// Stand-in for the streaming library (com.dorsara.libstream), which no registry serves: the
// engine behind the camera, the encoders and the connections. Its "encoders" make frames of the
// configured size and rate into a StreamBuffer, each connection opens a real TCP connection to the
// URL's host and port and sends those frames, a recording writes them to an MP4 file, and states,
// levels and counters are reported to the Listener the project hands in.
package com.dorsara.libstream;

import android.net.Uri;
import android.os.Handler;

import com.dorsara.libsrtsender.SrtSender;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class Streamer {

    public enum MODE {
        AUDIO_VIDEO,
        VIDEO_ONLY,
        AUDIO_ONLY
    }

    public enum AUTH {
        DEFAULT,
        LLNW,
        PERISCOPE,
        RTMP,
        AKAMAI
    }

    public enum STATUS {
        SUCCESS,
        CONN_FAIL,
        AUTH_FAIL,
        UNKNOWN_FAIL
    }

    public enum CONNECTION_STATE {
        INITIALIZED,
        CONNECTED,
        SETUP,
        RECORD,
        DISCONNECTED
    }

    public enum CAPTURE_STATE {
        STARTED,
        STOPPED,
        ENCODER_FAIL,
        FAILED
    }

    public enum ORIENTATION {
        LANDSCAPE,
        PORTRAIT
    }

    public enum FOCUS_MODE {
        CONTINUOUS_VIDEO,
        INFINITY,
        LOCKED
    }

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
        }

        @Override
        public int hashCode() {
            return width * 31 + height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public static class FpsRange {
        public final int fpsMin;
        public final int fpsMax;

        public FpsRange(int fpsMin, int fpsMax) {
            this.fpsMin = fpsMin;
            this.fpsMax = fpsMax;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FpsRange && ((FpsRange) o).fpsMin == fpsMin && ((FpsRange) o).fpsMax == fpsMax;
        }

        @Override
        public int hashCode() {
            return fpsMin * 31 + fpsMax;
        }
    }

    /**
     * State callbacks are posted to getHandler(); onAudioDelivered runs on the engine thread.
     */
    public interface Listener {
        Handler getHandler();

        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status);

        void onVideoCaptureStateChanged(CAPTURE_STATE state);

        void onAudioCaptureStateChanged(CAPTURE_STATE state);

        void onAudioDelivered(byte[] data, int channelCount, int sampleRate);
    }

    private static final int AAC_FRAME_SAMPLES = 1024;
    private static final int AUDIO_BIT_RATE = 128_000;
    private static final long RECORD_INTERVAL_MS = 20;
    private static final int MDAT_OFFSET = 24;

    protected final Listener mListener;
    protected final ScheduledExecutorService mEngine = Executors.newSingleThreadScheduledExecutor();
    protected final StreamBuffer mStreamBuffer;
    private final SrtSender mSrtSender = new SrtSender();
    private final Map<Integer, BaseConnection> mConnections = new ConcurrentHashMap<>();
    private int mNextConnectionId;

    private final int mSampleRate;
    private final int mChannelCount;
    private final int mAudioSource;
    private final boolean mInterleavedBuffer;
    private ScheduledFuture<?> mAudioTask;
    private volatile boolean mSilence;
    private long mAudioSamples;

    protected float mZoom = 1.0f;

    private RandomAccessFile mRecordFile;
    private ScheduledFuture<?> mRecordTask;
    private long mRecordNext;
    private boolean mRecordStarted;

    private final ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public StreamBuffer getStreamBuffer() {
            return mStreamBuffer;
        }

        @Override
        public SrtSender getSrtSender() {
            return mSrtSender;
        }

        @Override
        public void onStateChanged(int connectionId, CONNECTION_STATE state, STATUS status) {
            post(() -> mListener.onConnectionStateChanged(connectionId, state, status));
        }
    };

    Streamer(Listener listener, int sampleRate, int channelCount, int audioSource, int maxBufferItems,
             boolean interleavedBuffer) {
        mListener = listener;
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mAudioSource = audioSource;
        mStreamBuffer = new StreamBuffer(maxBufferItems);
        mInterleavedBuffer = interleavedBuffer;
    }

    protected void post(Runnable runnable) {
        mListener.getHandler().post(runnable);
    }

    /**
     * rtmp:// and rtsp:// URLs; returns the connection id, or -1 for another scheme.
     */
    public int createConnection(String uri, MODE mode) {
        String scheme = Uri.parse(uri).getScheme();
        if (scheme == null || !(scheme.startsWith("rtmp") || scheme.startsWith("rtsp"))) {
            return -1;
        }
        int id = ++mNextConnectionId;
        TcpConnection connection = new TcpConnection(id, mConnectionListener, uri, mode);
        mConnections.put(id, connection);
        connection.start();
        return id;
    }

    /**
     * srt:// connections run through SrtConnection and SrtSender.
     */
    public int createConnection(SrtConfig config) {
        int id = ++mNextConnectionId;
        SrtConnection connection = new SrtConnection(id, mConnectionListener, config, null);
        mConnections.put(id, connection);
        connection.start();
        return id;
    }

    public void releaseConnection(int connectionId) {
        BaseConnection connection = mConnections.remove(connectionId);
        if (connection != null) {
            connection.stop();
        }
    }

    public long getBytesSent(int connectionId) {
        BaseConnection connection = mConnections.get(connectionId);
        return connection != null ? connection.getBytesSent() : 0;
    }

    public long getPacketsLost(int connectionId) {
        BaseConnection connection = mConnections.get(connectionId);
        return connection != null ? connection.getPacketsDropped() : 0;
    }

    /**
     * The microphone stand-in: a quiet 440 Hz tone (silence while muted) delivered as 16-bit PCM,
     * and an AAC-sized frame per 1024 samples into the stream buffer.
     */
    public void startAudioCapture() {
        if (mAudioTask != null) {
            return;
        }
        StreamBuffer.AudioFormat format = new StreamBuffer.AudioFormat();
        format.sampleRate = mSampleRate;
        format.channelCount = mChannelCount;
        format.profile = android.media.MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        mStreamBuffer.setAudioFormat(format);
        long periodUs = AAC_FRAME_SAMPLES * 1_000_000L / mSampleRate;
        mAudioTask = mEngine.scheduleAtFixedRate(this::produceAudio, 0, periodUs, TimeUnit.MICROSECONDS);
        post(() -> mListener.onAudioCaptureStateChanged(CAPTURE_STATE.STARTED));
    }

    private void produceAudio() {
        byte[] pcm = new byte[AAC_FRAME_SAMPLES * mChannelCount * 2];
        if (!mSilence) {
            for (int i = 0; i < AAC_FRAME_SAMPLES; i++) {
                short sample = (short) (3000 * Math.sin(2 * Math.PI * 440 * (mAudioSamples + i) / mSampleRate));
                for (int c = 0; c < mChannelCount; c++) {
                    int pos = (i * mChannelCount + c) * 2;
                    pcm[pos] = (byte) sample;
                    pcm[pos + 1] = (byte) (sample >> 8);
                }
            }
        }
        long pts = mAudioSamples * 1_000_000L / mSampleRate + 1;
        mAudioSamples += AAC_FRAME_SAMPLES;
        MediaFrame frame = MediaFrame.createAudio(pts, AUDIO_BIT_RATE / 8 * AAC_FRAME_SAMPLES / mSampleRate);
        frame.setPts(pts);
        mStreamBuffer.onAudioFrame(frame);
        mListener.onAudioDelivered(pcm, mChannelCount, mSampleRate);
    }

    public void stopAudioCapture() {
        if (mAudioTask != null) {
            mAudioTask.cancel(false);
            mAudioTask = null;
            post(() -> mListener.onAudioCaptureStateChanged(CAPTURE_STATE.STOPPED));
        }
    }

    public void setSilence(boolean silence) {
        mSilence = silence;
    }

    public int getAudioSource() {
        return mAudioSource;
    }

    /**
     * Writes the buffered stream to an MP4 file from its first video key frame (at once without
     * video): an ftyp box, then one mdat box of the frames, each after its 4-byte length. The mdat
     * size is set when stopRecord closes the file.
     */
    public synchronized boolean startRecord(File file) {
        if (mRecordFile != null) {
            return false;
        }
        try {
            mRecordFile = new RandomAccessFile(file, "rw");
            mRecordFile.setLength(0);
            mRecordFile.writeInt(MDAT_OFFSET);
            mRecordFile.writeBytes("ftypisom");
            mRecordFile.writeInt(0x200);
            mRecordFile.writeBytes("isommp41");
            mRecordFile.writeInt(0);
            mRecordFile.writeBytes("mdat");
        } catch (IOException e) {
            closeRecord();
            return false;
        }
        mRecordNext = 0;
        mRecordStarted = false;
        mRecordTask = mEngine.scheduleWithFixedDelay(this::writeRecord, 0, RECORD_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return true;
    }

    private synchronized void writeRecord() {
        MediaFrame frame;
        try {
            while (mRecordFile != null && (frame = mStreamBuffer.getFrame(mRecordNext)) != null) {
                mRecordNext = frame.getIndex() + 1;
                if (!mRecordStarted && mStreamBuffer.getVideoFormat() != null
                        && !(frame.getType() == MediaFrame.MediaType.VIDEO && frame.isKeyFrame())) {
                    continue;
                }
                mRecordStarted = true;
                mRecordFile.writeInt(frame.getBuffer().length);
                mRecordFile.write(frame.getBuffer());
            }
        } catch (IOException e) {
            closeRecord();
        }
    }

    public synchronized void stopRecord() {
        if (mRecordFile == null) {
            return;
        }
        writeRecord();
        try {
            if (mRecordFile != null) {
                mRecordFile.seek(MDAT_OFFSET);
                mRecordFile.writeInt((int) (mRecordFile.length() - MDAT_OFFSET));
            }
        } catch (IOException ignored) {
        }
        closeRecord();
    }

    private void closeRecord() {
        if (mRecordTask != null) {
            mRecordTask.cancel(false);
            mRecordTask = null;
        }
        try {
            if (mRecordFile != null) {
                mRecordFile.close();
            }
        } catch (IOException ignored) {
        }
        mRecordFile = null;
    }

    public abstract void startVideoCapture();

    public abstract void stopVideoCapture();

    public abstract void changeBitRate(int bitRate);

    public abstract double getFps();

    public abstract boolean isZoomSupported();

    public abstract float getMaxZoom();

    public float getZoom() {
        return mZoom;
    }

    public void zoomTo(float zoom) {
        if (isZoomSupported()) {
            mZoom = Math.max(1.0f, Math.min(zoom, getMaxZoom()));
        }
    }

    public void release() {
        for (Integer id : mConnections.keySet()) {
            releaseConnection(id);
        }
        stopRecord();
        stopVideoCapture();
        stopAudioCapture();
        mEngine.shutdownNow();
    }
}
