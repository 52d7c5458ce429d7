/*
 * Runs the streaming pipeline inside a started, bound service. onStartCommand puts it in the
 * foreground, attach builds the StreamerGL from settings and starts capture, and startBroadcast
 * opens connections and schedules the statistics task. The broadcast ends through stopBroadcast or
 * when the last connection drops. Streamer callbacks are handed mHandler, the same main-looper
 * handler that runs mStatsTask. The listener is read afresh for every report, and a null listener
 * means no screen: errors then go unreported, and stopping a broadcast also releases the streamer.
 */
package com.dorsara.streamer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import androidx.core.app.NotificationCompat;

import com.ixsaren.android.R;
import com.ixsaren.android.model.Event;
import com.ixsaren.android.ui.broadcast.AirStatusEnum;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.StreamerGLBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Owns the streamer so a broadcast outlives the screen: the activity binds, attaches itself as
 * Listener with its preview surface, and gets capture states, on/off-air changes, statistics once
 * a second and audio levels, all on the main thread. The streamer is built from the settings when
 * the first screen attaches and released when the screen detaches while not broadcasting. With MP4
 * recording on, each broadcast is also written to a file in StorageUtils' folder.
 */
public class StreamerService extends Service {
    /**
     * onCreate uses this id to create the channel, and onStartCommand uses it to build the
     * foreground notification; on Android 8 and later both must match for the notification to
     * post.
     */
    private static final String CHANNEL_ID = "streamer";
    private static final int NOTIFICATION_ID = 1;
    /**
     * This is both the repost delay of mStatsTask and the divisor that turns a byte delta into a
     * per-second rate.
     */
    private static final long STATS_INTERVAL_MS = 1000;

    /**
     * The attached screen implements this. Only onAudioDelivered is posted to getHandler(); the
     * service calls the other methods directly from its own callbacks and tasks.
     */
    public interface Listener {
        Handler getHandler();

        void updateStreamerState();

        void updateOnOffAir(AirStatusEnum statusEnum);

        void updateStatistics(StreamerStats stats);

        void onAudioDelivered(byte[] data, int channelCount, int sampleRate);

        void onConnectionError(String errorText);
    }

    /**
     * One statistics sample: fps of the video encoder, broadcast duration in ms, and per
     * connection its name, its status text (empty until it is on air) and whether it lost packets
     * since the previous sample.
     */
    public static class StreamerStats {
        public final double fps;
        public final long duration;
        public final String[] connName;
        public final String[] connStatus;
        /**
         * Parallel to connName and connStatus: index i in all three arrays describes the same
         * connection, in mConnections order.
         */
        public final boolean[] isPacketLossIncreasing;

        StreamerStats(double fps, long duration, String[] connName, String[] connStatus, boolean[] isPacketLossIncreasing) {
            this.fps = fps;
            this.duration = duration;
            this.connName = connName;
            this.connStatus = connStatus;
            this.isPacketLossIncreasing = isPacketLossIncreasing;
        }
    }

    /**
     * Hands the bound client the service object itself, which works only when the client runs in
     * the same process.
     */
    public class LocalBinder extends Binder {
        public StreamerService getService() {
            return StreamerService.this;
        }
    }

    /**
     * Service-side bookkeeping for one open connection. id is the streamer's handle, state is the
     * last reported connection state, and lastBytes/lastLost are the counters read at the previous
     * statistics sample, starting at 0.
     */
    private static final class ConnectionRecord {
        final String name;
        final int id;
        Streamer.CONNECTION_STATE state = Streamer.CONNECTION_STATE.INITIALIZED;
        long lastBytes;
        long lastLost;

        ConnectionRecord(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Every reader copies it into a local first, so the null check and the call that follows use
     * the same listener even if the field is cleared in between.
     */
    private volatile Listener mListener;
    private StreamerGL mStreamer;
    /**
     * Counts only the cameras actually added to the builder; a camera whose video size is null is
     * not counted.
     */
    private int mCameraCount;
    /**
     * Reset to STOPPED when the streamer is released, so isStreamerReady turns false.
     */
    private Streamer.CAPTURE_STATE mVideoState = Streamer.CAPTURE_STATE.STOPPED;
    private final List<ConnectionRecord> mConnections = new ArrayList<>();
    private boolean mBroadcasting;
    /**
     * Set from elapsedRealtime when startBroadcast goes on air; each statistics sample reports its
     * duration from this point.
     */
    private long mBroadcastStart;
    /**
     * Kept outside the streamer so the mute choice survives a release; attach applies it again to
     * the next streamer.
     */
    private boolean mMuted;
    private Event mEvent;
    private Formatter mFormatter;

    /**
     * The streamer receives mHandler through getHandler below, the main-looper handler that also
     * runs mStatsTask.
     */
    private final Streamer.Listener mStreamerListener = new Streamer.Listener() {
        @Override
        public Handler getHandler() {
            return mHandler;
        }

        @Override
        public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status) {
            final ConnectionRecord record = findConnection(connectionId);
            // Connections released by stopBroadcast still report their end; they are gone here.
            if (record == null) {
                return;
            }
            // The state is stored before branching, so the statistics task shows a bit rate only
            // for connections in RECORD.
            record.state = state;
            final Listener listener = mListener;
            // RECORD switches the screen to on air; states other than RECORD and DISCONNECTED only
            // update record.state.
            if (state == Streamer.CONNECTION_STATE.RECORD) {
                if (listener != null) {
                    listener.updateOnOffAir(AirStatusEnum.ON_AIR);
                }
            } else if (state == Streamer.CONNECTION_STATE.DISCONNECTED) {
                // The record is removed before the release, so stopBroadcast below does not
                // release this id a second time, and later callbacks for it hit the null check
                // above.
                mConnections.remove(record);
                mStreamer.releaseConnection(connectionId);
                if (listener != null) {
                    // connectionErrorText picks the text, and the connection's name is formatted
                    // into it.
                    listener.onConnectionError(getString(connectionErrorText(status), record.name));
                }
                // The broadcast ends only when every connection has dropped; e.g. with two
                // connections, losing one keeps the other on air.
                if (mConnections.isEmpty()) {
                    stopBroadcast();
                }
            }
        }

        @Override
        public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
            // Only the video state is kept, for getStreamerState and isStreamerReady; audio
            // changes are only reported.
            mVideoState = state;
            captureStateChanged(state, R.string.video_status_fail, R.string.video_status_encoder_fail);
        }

        @Override
        public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
            captureStateChanged(state, R.string.audio_status_fail, R.string.audio_status_encoder_fail);
        }

        @Override
        public void onAudioDelivered(byte[] data, int channelCount, int sampleRate) {
            final Listener listener = mListener;
            if (listener != null) {
                // The post goes to the handler of the listener captured in the local, so the data
                // still reaches that listener if mListener is cleared before the post runs.
                listener.getHandler().post(() -> listener.onAudioDelivered(data, channelCount, sampleRate));
            }
        }
    };

    private final Runnable mStatsTask = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the repeat; stopBroadcast also ends it by removing
            // the pending callback.
            if (!mBroadcasting || mStreamer == null) {
                return;
            }
            final int count = mConnections.size();
            final String[] names = new String[count];
            final String[] statuses = new String[count];
            final boolean[] losses = new boolean[count];
            for (int i = 0; i < count; i++) {
                final ConnectionRecord record = mConnections.get(i);
                final long bytes = mStreamer.getBytesSent(record.id);
                final long lost = mStreamer.getPacketsLost(record.id);
                names[i] = record.name;
                // Bits per second: the byte delta times 8, scaled from STATS_INTERVAL_MS to one
                // second; e.g. 250000 new bytes in 1000 ms give 2000000. A connection not yet in
                // RECORD gets an empty status.
                statuses[i] = record.state == Streamer.CONNECTION_STATE.RECORD
                        ? mFormatter.bandwidthToString((bytes - record.lastBytes) * 8 * 1000 / STATS_INTERVAL_MS) : "";
                // Only an increase counts; the first sample compares against 0, so any loss
                // counted before it shows as increasing.
                losses[i] = lost > record.lastLost;
                // Counters are stored even for connections not in RECORD, so the first on-air rate
                // covers only the last interval.
                record.lastBytes = bytes;
                record.lastLost = lost;
            }
            final Listener listener = mListener;
            if (listener != null) {
                listener.updateStatistics(new StreamerStats(mStreamer.getFps(),
                        SystemClock.elapsedRealtime() - mBroadcastStart, names, statuses, losses));
            }
            // The task reposts itself only after a sample is delivered, so samples are spaced at
            // least one interval apart.
            mHandler.postDelayed(this, STATS_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // mStatsTask uses this to turn bit rates into status texts.
        mFormatter = new Formatter(this);
        // Notification channels exist only from Android 8 (API 26); IMPORTANCE_LOW shows the
        // ongoing notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.channel_description));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command posts under the same NOTIFICATION_ID, so repeated starts update one
        // notification instead of adding more.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_live)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build());
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The listener is cleared first, so stopBroadcast reports nothing and releases the
        // streamer itself; releaseStreamer then finds nothing left.
        mListener = null;
        stopBroadcast();
        releaseStreamer();
        super.onDestroy();
    }

    /**
     * Builds and starts the streamer on first attach; later attaches hand it the new surface.
     * bitRate 0 takes the bit rate setting.
     */
    public void attach(Listener listener, Surface surface, Streamer.Size surfaceSize, Streamer.ORIENTATION orientation,
                       int displayRotation, StreamerGLBuilder.OverlayConfig[] overlays, int bitRate) {
        // Set before the early return, so a reattaching screen also takes over the listener.
        mListener = listener;
        if (mStreamer != null) {
            // For an existing streamer only the surface, rotation and overlays follow the new
            // screen; orientation, bitRate and the settings below are used only when the streamer
            // is first built.
            mStreamer.setSurface(surface, surfaceSize);
            mStreamer.setDisplayRotation(displayRotation);
            mStreamer.setOverlays(Arrays.asList(overlays));
            return;
        }

        final StreamerGLBuilder builder = new StreamerGLBuilder()
                .setListener(mStreamerListener)
                .setVideoCodec(SettingsUtils.videoCodec(this))
                .setFpsRange(SettingsUtils.fpsRange(this))
                .setFocusMode(SettingsUtils.focusMode(this))
                .setExposureCompensation(SettingsUtils.exposureCompensation(this))
                .setStabilization(SettingsUtils.videoStabilizationMode(this), SettingsUtils.opticalStabilizationMode(this))
                .setKeyFrameInterval(SettingsUtils.keyFrameInterval(this))
                .setBitRate(bitRate > 0 ? bitRate : SettingsUtils.videoBitRate(this))
                .setAudioConfig(SettingsUtils.sampleRate(this), SettingsUtils.channelCount(this), SettingsUtils.audioSource(this))
                .setBuffer(SettingsUtils.maxBufferItems(this), SettingsUtils.interleavedBuffer(this))
                .setAdjustStreamOrientation(SettingsUtils.adjustStreamOrientation(this))
                .setHorizon(SettingsUtils.horizon(this))
                .setVideoOrientation(orientation)
                .setDisplayRotation(displayRotation)
                .setSurface(surface, surfaceSize)
                .setOverlays(overlays);

        // The camera chosen in the settings comes first, the others follow for flip().
        final List<CameraInfo> cameras = CameraManager.getCameraList(this, SettingsUtils.isCamera2Enabled(this));
        final String cameraId = SettingsUtils.cameraId(this);
        // The loop breaks right after moving the match, so the list is not iterated again after
        // the change; with no match, the order stays as getCameraList returned it.
        for (CameraInfo camera : cameras) {
            if (camera.cameraId.equals(cameraId)) {
                cameras.remove(camera);
                cameras.add(0, camera);
                break;
            }
        }
        // Cameras whose videoSize is null are skipped; e.g. three cameras with one unsupported
        // give mCameraCount 2, so canFlip is true.
        mCameraCount = 0;
        for (CameraInfo camera : cameras) {
            final Streamer.Size videoSize = SettingsUtils.videoSize(this, camera);
            if (videoSize != null) {
                builder.addCamera(camera.cameraId, videoSize);
                mCameraCount++;
            }
        }

        mStreamer = builder.build();
        // The mute state applies before audio capture starts, so a muted service never sends sound
        // from the new streamer.
        mStreamer.setSilence(mMuted);
        mStreamer.startAudioCapture();
        mStreamer.startVideoCapture();
    }

    /**
     * A broadcast keeps running without a screen; otherwise the streamer is released.
     */
    public void detach() {
        // Cleared first, so callbacks during or after a release reach no screen.
        mListener = null;
        if (mStreamer == null) {
            return;
        }
        if (mBroadcasting) {
            // Dropping the surface ends the preview output while the broadcast goes on; a later
            // attach hands over a new surface.
            mStreamer.setSurface(null, null);
        } else {
            releaseStreamer();
        }
    }

    /**
     * Does nothing when there is no streamer, so repeated calls have no further effect.
     */
    private void releaseStreamer() {
        if (mStreamer != null) {
            mStreamer.release();
            mStreamer = null;
            mVideoState = Streamer.CAPTURE_STATE.STOPPED;
        }
    }

    /**
     * Opens every active connection; bitRate 0 keeps the encoder's bit rate. A URL that does not
     * parse is reported through onConnectionError and skipped.
     */
    public void startBroadcast(List<Connection> connections, int bitRate) {
        // Needs a built streamer; a call while already broadcasting is ignored rather than adding
        // connections.
        if (mStreamer == null || mBroadcasting) {
            return;
        }
        // changeBitRate acts on the built streamer, unlike attach's bitRate, which is used only at
        // build time.
        if (bitRate > 0) {
            mStreamer.changeBitRate(bitRate);
        }
        for (Connection connection : connections) {
            if (!connection.active) {
                continue;
            }
            final SettingsUtils.UriResult uri = SettingsUtils.parseUrl(this, connection.url);
            if (uri.uri == null) {
                final Listener listener = mListener;
                if (listener != null) {
                    listener.onConnectionError(uri.error);
                }
                continue;
            }
            // connection.mode is used as an ordinal of Streamer.MODE, so it must lie within
            // MODE.values() or this throws ArrayIndexOutOfBoundsException.
            final Streamer.MODE mode = Streamer.MODE.values()[connection.mode];
            final int id;
            // SRT connections are configured field by field from the saved connection; every other
            // scheme goes by URI and mode.
            if (uri.isSrt()) {
                final SrtConfig config = new SrtConfig();
                config.host = uri.host;
                config.port = uri.port;
                config.mode = mode;
                config.passphrase = connection.passphrase;
                config.pbkeylen = connection.pbkeylen;
                config.latency = connection.latency;
                config.maxbw = connection.maxbw;
                config.streamid = connection.streamid;
                id = mStreamer.createConnection(config);
            } else {
                id = mStreamer.createConnection(uri.uri, mode);
            }
            // Records keep the order of the connection list, which is the order of the statistics
            // arrays.
            mConnections.add(new ConnectionRecord(connection.name, id));
        }
        // When no connection opened, the service stays off air and schedules no statistics.
        if (mConnections.isEmpty()) {
            return;
        }
        mBroadcasting = true;
        mBroadcastStart = SystemClock.elapsedRealtime();
        // The first sample comes one interval after going on air.
        mHandler.postDelayed(mStatsTask, STATS_INTERVAL_MS);
        // Recording is tied to the broadcast: it starts only after at least one connection opened,
        // and stopBroadcast stops it.
        if (SettingsUtils.mp4Recording(this)) {
            startRecord();
        }
    }

    private void startRecord() {
        final File file = newFile("mp4");
        // A missing folder and a refused startRecord share one message; it shows the file when one
        // was made, otherwise the folder.
        if (file == null || !mStreamer.startRecord(file)) {
            final Listener listener = mListener;
            if (listener != null) {
                listener.onConnectionError(getString(R.string.save_to_failed, file != null ? file : StorageUtils.getDirectory(this)));
            }
        }
    }

    public void stopBroadcast() {
        // The pending stats task is removed first, so no sample is produced for connections being
        // released below.
        mHandler.removeCallbacks(mStatsTask);
        if (mStreamer != null) {
            mStreamer.stopRecord();
            // Connections that dropped earlier were already removed and released by the callback,
            // so each id is released once.
            for (ConnectionRecord record : mConnections) {
                mStreamer.releaseConnection(record.id);
            }
        }
        mConnections.clear();
        mBroadcasting = false;
        final Listener listener = mListener;
        if (listener != null) {
            listener.updateOnOffAir(AirStatusEnum.OFF_AIR);
            listener.updateStreamerState();
        } else {
            releaseStreamer();
        }
    }

    public boolean isBroadcasting() {
        return mBroadcasting;
    }

    public Streamer getStreamer() {
        return mStreamer;
    }

    /**
     * The camera's capture state.
     */
    public Streamer.CAPTURE_STATE getStreamerState() {
        return mVideoState;
    }

    public boolean isStreamerReady() {
        // Ready means a streamer exists and its video capture reported STARTED; the audio state is
        // not considered.
        return mStreamer != null && mVideoState == Streamer.CAPTURE_STATE.STARTED;
    }

    public Event getEvent() {
        return mEvent;
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    public void setSurfaceSize(Streamer.Size size) {
        if (mStreamer != null) {
            mStreamer.setSurfaceSize(size);
        }
    }

    public boolean canFlip() {
        // Needs at least two cameras that attach added with a video size.
        return mStreamer != null && mCameraCount > 1;
    }

    public void flip() {
        if (mStreamer != null) {
            mStreamer.flip();
        }
    }

    public void toggleFlash() {
        if (mStreamer != null) {
            mStreamer.toggleTorch();
        }
    }

    public void toggleMute() {
        mMuted = !mMuted;
        if (mStreamer != null) {
            mStreamer.setSilence(mMuted);
        }
    }

    public boolean isMuted() {
        return mMuted;
    }

    public float getZoom() {
        // Without a streamer this reports 1.0, the unzoomed factor.
        return mStreamer != null ? mStreamer.getZoom() : 1.0f;
    }

    public boolean isZoomSupported() {
        return mStreamer != null && mStreamer.isZoomSupported();
    }

    public boolean focus(Streamer.FOCUS_MODE focusMode) {
        return mStreamer != null && mStreamer.focus(focusMode);
    }

    public void updateOverlays(List<StreamerGLBuilder.OverlayConfig> overlays) {
        if (mStreamer != null) {
            mStreamer.setOverlays(overlays);
        }
    }

    public void updateOverlays(int[] indexes) {
        if (mStreamer != null) {
            mStreamer.updateOverlays(indexes);
        }
    }

    /**
     * Saves a picture of the current video, named after the event, in StorageUtils' folder with
     * the snapshot format and quality settings; returns the text to show.
     */
    public String snapshot() {
        // Without an event there is no snapshot, although newFile could name a file without one.
        if (mEvent == null) {
            return getString(R.string.err_snapshot_failed_no_event);
        }
        final Bitmap.CompressFormat format = SettingsUtils.snapshotFormat(this);
        // Any format other than JPEG and PNG gets the webp extension.
        final File file = newFile(format == Bitmap.CompressFormat.JPEG ? "jpg"
                : format == Bitmap.CompressFormat.PNG ? "png" : "webp");
        // A missing streamer and an unavailable folder both give the generic failure text.
        if (mStreamer == null || file == null) {
            return getString(R.string.err_snapshot_failed);
        }
        if (mStreamer.takeSnapshot(file, format, SettingsUtils.snapshotQuality(this))) {
            return getString(R.string.saved_to, file.getAbsolutePath());
        }
        return getString(R.string.save_to_failed, file.getAbsolutePath());
    }

    /**
     * A new file in StorageUtils' folder named after the event and the time, or null when the
     * folder can't be had.
     */
    private File newFile(String extension) {
        final File directory = StorageUtils.getDirectory(this);
        // Accepts an existing folder or one that mkdirs creates now; a path that exists as a plain
        // file, or a failed mkdirs, gives null.
        if (directory == null || !(directory.isDirectory() || directory.mkdirs())) {
            return null;
        }
        // Millisecond resolution, with Locale.US for ASCII digits whatever the device language;
        // names look like <eventId>_<yyyyMMdd_HHmmss_SSS>.jpg, with no prefix when there is no
        // event.
        final String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(directory, (mEvent != null ? mEvent.getId() + "_" : "") + time + "." + extension);
    }

    /**
     * Linear search by streamer id; the result is null once a disconnect or stopBroadcast has
     * removed the record.
     */
    private ConnectionRecord findConnection(int connectionId) {
        for (ConnectionRecord record : mConnections) {
            if (record.id == connectionId) {
                return record;
            }
        }
        return null;
    }

    private static int connectionErrorText(Streamer.STATUS status) {
        // Only AUTH_FAIL and CONN_FAIL get specific texts; every other status maps to the
        // unknown-failure text.
        switch (status) {
            case AUTH_FAIL:
                return R.string.connection_status_auth_fail;
            case CONN_FAIL:
                return R.string.connection_status_fail;
            default:
                return R.string.connection_status_unknown_fail;
        }
    }

    /**
     * Shared by audio and video: FAILED and ENCODER_FAIL each report their own error text, and
     * every state change, errors included, ends with updateStreamerState. With no listener the
     * change is dropped, not queued.
     */
    private void captureStateChanged(Streamer.CAPTURE_STATE state, int failText, int encoderFailText) {
        final Listener listener = mListener;
        if (listener == null) {
            return;
        }
        if (state == Streamer.CAPTURE_STATE.FAILED) {
            listener.onConnectionError(getString(failText));
        } else if (state == Streamer.CAPTURE_STATE.ENCODER_FAIL) {
            listener.onConnectionError(getString(encoderFailText));
        }
        listener.updateStreamerState();
    }
}
