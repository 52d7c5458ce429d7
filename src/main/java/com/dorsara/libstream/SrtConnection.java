/*
 * Streams encoded frames from a shared StreamBuffer to one SRT or RIST destination through
 * SrtSender, as MPEG-TS, on a worker thread of its own. start() launches that thread. The thread
 * reads the audio and video formats, builds the codec config, and registers and connects. It then
 * sends PAT/PMT and loops, pulling frames by index, rebasing their timestamps and sending them
 * while it counts bytes and frames. The volatile state field is shared by the worker and callers
 * of stop(), and close() switches it to CLOSED exactly once. A -1 from any sender call ends the
 * worker, and the code left in statusHolder picks the failure status.
 */
package com.dorsara.libstream;

import android.media.MediaCodecInfo;

import com.dorsara.libsrtsender.SrtSender;

import java.util.concurrent.TimeUnit;

/**
 * SRT / RIST connection
 */
class SrtConnection extends BaseConnection {
    private static final String TAG = "SrtConnection";

    /**
     * updateStats queries the sender only when the sum of audio and video frame counts is a
     * multiple of this, e.g. 30 or 60, and also at zero.
     */
    private static final int STATS_INTERVAL = 30;  // Update stats every 30 frames
    /**
     * Used twice: PAT/PMT is resent once more than 100 ms have passed since the last send, and the
     * worker sleeps this long when no frame is ready.
     */
    private static final int POLL_INTERVAL_MS = 100; // PAT/PMT resend interval and idle sleep, in ms

    /**
     * Key passed to every sender call and to every listener callback, so that several connections
     * can share one sender.
     */
    private final int connectionId;
    private final ConnectionListener listener;
    private final SrtConfig srtConfig;
    private final RistConfig ristConfig;

    // Stream state
    private MediaFrame currentSample;
    /**
     * Index of the next frame to request from the buffer; it is set from the last frame's own
     * index, so any gap is skipped rather than waited on.
     */
    private long nextIndex;
    /**
     * Zero means no start point yet; otherwise it is the pts that every sent timestamp is measured
     * from.
     */
    private long baseTimestamp;
    private Thread worker;

    // Stats
    private long bytesSent;
    private long audioFrameCount;
    private long videoFrameCount;
    private long packetsSent;
    private long packetsDropped;

    // Session state
    private enum SessionState {
        ACTIVE,
        CLOSED
    }
    /**
     * Written by close() from any thread and read by the worker between blocking sender calls.
     */
    private volatile SessionState state = SessionState.ACTIVE;

    // Common NAL units
    private static final byte[] AUD_NAL = {
            0x00, 0x00, 0x00, 0x01, // start code
            0x09, (byte)0xf0,       // type 9 (AUD)
            0x00, 0x00, 0x00, 0x01  // start code
    };
    /**
     * Appended after each parameter set so that the following NAL unit begins on its own start
     * code.
     */
    private static final byte[] START_CODE = {
            0x00, 0x00, 0x00, 0x01
    };

    // Time of the last PAT/PMT send
    private long lastSendNanos;

    /**
     * srtConfig takes precedence when both configs are given; ristConfig is used only when
     * srtConfig is null.
     */
    SrtConnection(
            final int connectionId,
            final ConnectionListener listener,
            final SrtConfig srtConfig,
            final RistConfig ristConfig) {
        this.connectionId = connectionId;
        this.listener = listener;
        this.srtConfig = srtConfig;
        this.ristConfig = ristConfig;
    }

    private static class SendFailedException extends Exception {}

    /**
     * Does nothing while a worker exists; stopThread() clears the field so that start() can run
     * again.
     */
    void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread() {
            @Override
            public void run() {
                notifyState(Streamer.CONNECTION_STATE.INITIALIZED, Streamer.STATUS.SUCCESS);

                final StreamBuffer streamBuffer = listener.getStreamBuffer();
                final SrtSender sender = listener.getSrtSender();

                // These early returns come before the try, so neither close() nor unregister()
                // runs; DISCONNECTED is reported directly.
                if (streamBuffer == null || sender == null) {
                    notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                    return;
                }

                // Mode decides which formats must be present: video is skipped for AUDIO_ONLY and
                // audio for VIDEO_ONLY.
                final Streamer.MODE mode = (srtConfig != null) ? srtConfig.mode : ristConfig.mode;

                // Video setup
                int videoStreamType = 0;
                byte[] codecConfigAnnexB = new byte[0];

                if (mode != Streamer.MODE.AUDIO_ONLY) {
                    StreamBuffer.VideoFormat videoFormat = streamBuffer.getVideoFormat();
                    if (videoFormat == null) {
                        notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                        return;
                    }

                    if (videoFormat.mimeType.equals("video/avc")) {
                        videoStreamType = 27; // MPEG-TS stream type for H.264
                        // H.264 Annex B config
                        byte[] sps = ByteUtils.concat(videoFormat.sps, START_CODE);
                        byte[] pps = ByteUtils.concat(videoFormat.pps, START_CODE);
                        // Resulting H.264 layout: start code, AUD, start code, SPS, start code,
                        // PPS, start code.
                        codecConfigAnnexB = ByteUtils.concat(AUD_NAL, sps);
                        codecConfigAnnexB = ByteUtils.concat(codecConfigAnnexB, pps);
                    } else if (videoFormat.mimeType.equals("video/hevc")) {
                        videoStreamType = 36; // MPEG-TS stream type for H.265
                        byte[] vps = ByteUtils.concat(videoFormat.vps, START_CODE);
                        byte[] sps = ByteUtils.concat(videoFormat.sps, START_CODE);
                        byte[] pps = ByteUtils.concat(videoFormat.pps, START_CODE);
                        // Resulting HEVC layout: start code, VPS, start code, SPS, start code,
                        // PPS, start code, with no AUD.
                        codecConfigAnnexB = ByteUtils.concat(START_CODE, vps);
                        codecConfigAnnexB = ByteUtils.concat(codecConfigAnnexB, sps);
                        codecConfigAnnexB = ByteUtils.concat(codecConfigAnnexB, pps);
                    } else {
                        notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                        return;
                    }
                }

                // Audio setup
                int audioStreamType = 0;
                // Default kept only when audio is disabled; otherwise it is overwritten from the
                // stream's audio format.
                int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                int audioSampleRate = 0;
                int audioChannels = 0;

                if (mode != Streamer.MODE.VIDEO_ONLY) {
                    StreamBuffer.AudioFormat audioFormat = streamBuffer.getAudioFormat();
                    if (audioFormat == null) {
                        notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                        return;
                    }
                    audioStreamType = 15; // MPEG-TS stream type for AAC
                    audioSampleRate = audioFormat.sampleRate;
                    audioChannels = audioFormat.channelCount;
                    aacProfile = audioFormat.profile;
                }

                // Connect
                Streamer.STATUS connectStatus;
                // One-slot out parameter filled by the sender; the finally block maps 1 to
                // AUTH_FAIL, 2 or 3 to CONN_FAIL and anything else to UNKNOWN_FAIL.
                final int[] statusHolder = new int[1];

                try {
                    // passphraseOk is true only for a passphrase of 10 to 79 characters with a key
                    // length of 16, 24 or 32; an 8-character passphrase gives false but is still
                    // passed along.
                    if (srtConfig != null) {
                        // SRT connect
                        boolean passphraseOk = srtConfig.passphrase != null &&
                                srtConfig.passphrase.length() >= 10 &&
                                srtConfig.passphrase.length() <= 79 &&
                                (srtConfig.pbkeylen == 16 || srtConfig.pbkeylen == 24 || srtConfig.pbkeylen == 32);

                        // An empty stream id, or one longer than 512 characters, is replaced by
                        // null.
                        String streamId = srtConfig.streamid != null &&
                                srtConfig.streamid.length() > 0 &&
                                srtConfig.streamid.length() <= 512 ? srtConfig.streamid : null;

                        sender.register(
                                connectionId,
                                1,
                                passphraseOk,
                                srtConfig.passphrase,
                                srtConfig.pbkeylen,
                                srtConfig.latency,
                                srtConfig.maxbw,
                                streamId,
                                srtConfig.retransmitalgo
                        );

                        int status = sender.srtConnect(
                                connectionId,
                                srtConfig.connectMode,
                                srtConfig.host,
                                srtConfig.port,
                                statusHolder
                        );

                        if (status == -1) {
                            throw new SendFailedException();
                        }
                    } else if (ristConfig != null) {
                        // RIST connect
                        sender.ristRegister(connectionId, 1);
                        int status = sender.ristConnect(connectionId, ristConfig.uri, ristConfig.profile.ordinal());
                        if (status == -1) {
                            throw new SendFailedException();
                        }
                    } else {
                        throw new SendFailedException();
                    }

                    // stop() may have run during the blocking connect; returning here still goes
                    // through the finally block, which unregisters.
                    if (state == SessionState.CLOSED) {
                        return;
                    }

                    notifyState(Streamer.CONNECTION_STATE.CONNECTED, Streamer.STATUS.SUCCESS);

                    // The byte count of this first PAT/PMT is not added to bytesSent, unlike the
                    // periodic resends.
                    int patPmtResult = sender.sendPatPmt(connectionId, videoStreamType, audioStreamType, statusHolder);
                    if (patPmtResult == -1) {
                        throw new SendFailedException();
                    }
                    if (state == SessionState.CLOSED) {
                        return;
                    }
                    // Starts the resend timer only after the first PAT/PMT has succeeded.
                    lastSendNanos = System.nanoTime();
                    notifyState(Streamer.CONNECTION_STATE.SETUP, Streamer.STATUS.SUCCESS);

                    // Main streaming loop
                    while (!isInterrupted()) {
                        // Check connection state
                        if (state == SessionState.CLOSED) {
                            // After close() the loop keeps checking until the interrupt from
                            // stopThread() ends it.
                            continue;
                        }

                        long nowNanos = System.nanoTime();
                        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(nowNanos - lastSendNanos);

                        // Example: 150 ms since the last send exceeds 100, so PAT/PMT is resent
                        // and the timer restarts from nowNanos.
                        if (elapsedMs > POLL_INTERVAL_MS) {
                            // Resend PAT/PMT periodically
                            int patResult = sender.sendPatPmt(connectionId, videoStreamType, audioStreamType, statusHolder);
                            if (patResult == -1) {
                                throw new SendFailedException();
                            }
                            bytesSent += patResult;
                            lastSendNanos = nowNanos;
                        }

                        // Pull next sample
                        currentSample = streamBuffer.getFrame(nextIndex);
                        // Null means the requested frame is not in the buffer yet, and nextIndex
                        // stays the same for the retry.
                        if (currentSample == null) {
                            // No advance, sleep and check again
                            Thread.sleep(POLL_INTERVAL_MS);
                            continue;
                        }

                        // The index is advanced before any frame is skipped below, so a dropped
                        // frame is never requested again.
                        nextIndex = currentSample.getIndex() + 1;

                        final MediaFrame.MediaType sampleType = currentSample.getType();

                        // RECORD is reported once, at the first audio frame in audio-only mode, or
                        // else at the first video key frame; audio that arrives before that key
                        // frame is dropped.
                        if (baseTimestamp == 0) {
                            if (mode == Streamer.MODE.AUDIO_ONLY) {
                                baseTimestamp = currentSample.getPts();
                                notifyState(Streamer.CONNECTION_STATE.RECORD, Streamer.STATUS.SUCCESS);
                            } else if (sampleType == MediaFrame.MediaType.VIDEO && currentSample.isKeyFrame()) {
                                baseTimestamp = currentSample.getPts();
                                notifyState(Streamer.CONNECTION_STATE.RECORD, Streamer.STATUS.SUCCESS);
                            } else {
                                // Wait for the first video key frame
                                continue;
                            }
                        }
                        // Example: with base 5,000,000 and pts 5,033,333 the frame goes out at
                        // 33,333; audio stamped before the key frame gives a negative value and is
                        // skipped.
                        final long streamTimestamp = currentSample.getPts() - baseTimestamp;
                        if (streamTimestamp < 0) {
                            continue;
                        }

                        // A frame whose type is disabled by the mode is not sent, yet it still
                        // reaches updateStats below.
                        if (sampleType == MediaFrame.MediaType.AUDIO && mode != Streamer.MODE.VIDEO_ONLY) {
                            if (state == SessionState.CLOSED) {
                                continue;
                            }

                            // The result is the number of bytes written, which is added to
                            // bytesSent.
                            int result = sender.sendAacFrame(
                                    connectionId,
                                    aacProfile,
                                    audioSampleRate,
                                    audioChannels,
                                    streamTimestamp,
                                    1000000,
                                    currentSample.getBuffer(),
                                    mode == Streamer.MODE.AUDIO_ONLY,
                                    statusHolder
                            );

                            if (result == -1) {
                                throw new SendFailedException();
                            }
                            bytesSent += result;
                            audioFrameCount++;
                        } else if (sampleType == MediaFrame.MediaType.VIDEO && mode != Streamer.MODE.AUDIO_ONLY) {
                            if (state == SessionState.CLOSED) {
                                continue;
                            }

                            // The full codec config goes with every frame, together with the key
                            // frame flag, for the sender to use.
                            int result = sender.sendVideoFrame(
                                    connectionId,
                                    videoStreamType,
                                    codecConfigAnnexB,
                                    streamTimestamp,
                                    1000000,
                                    currentSample.getBuffer(),
                                    currentSample.isKeyFrame(),
                                    statusHolder
                            );

                            if (result == -1) {
                                throw new SendFailedException();
                            }
                            bytesSent += result;
                            videoFrameCount++;
                        }

                        // Update stats periodically (only for SRT)
                        if (srtConfig != null) {
                            // RIST connections never refresh stats, so their packet counters stay
                            // at zero.
                            updateStats(sender);
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep() cleared, for anyone checking it
                    // later.
                    Thread.currentThread().interrupt();
                } catch (SendFailedException e) {
                    // Send failed
                } finally {
                    // Runs on every exit from the try: failure, interrupt, or a return after
                    // stop(). On a normal stop, close() has already run, so the status mapped here
                    // is not reported.
                    switch (statusHolder[0]) {
                        case 1:
                            connectStatus = Streamer.STATUS.AUTH_FAIL;
                            break;
                        case 2:
                        case 3:
                            connectStatus = Streamer.STATUS.CONN_FAIL;
                            break;
                        default:
                            connectStatus = Streamer.STATUS.UNKNOWN_FAIL;
                    }
                    close(connectStatus);
                    // close() runs before unregister(), so srtClose still receives the registered
                    // id.
                    sender.unregister(connectionId);
                }
            }
        };
        worker.start();
    }

    /**
     * join() waits until the worker's finally block has closed and unregistered the connection
     * before the field is cleared.
     */
    private void stopThread() {
        if (worker != null) {
            try {
                worker.interrupt();
                worker.join();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                worker = null;
            }
        }
    }

    @Override
    void stop() {
        // Closing before the interrupt sets CLOSED for the worker and reports DISCONNECTED with
        // SUCCESS, which makes the worker's later close() a no-op.
        close(Streamer.STATUS.SUCCESS);
        stopThread();
    }

    @Override
    long getVideoFrameCount() {
        return videoFrameCount;
    }

    @Override
    long getAudioFrameCount() {
        return audioFrameCount;
    }

    @Override
    long getBytesSent() {
        return bytesSent;
    }

    @Override
    long getPacketsSent() {
        return packetsSent;
    }

    @Override
    long getPacketsDropped() {
        return packetsDropped;
    }

    /**
     * Calls back on whichever thread is running, usually the worker.
     */
    private void notifyState(Streamer.CONNECTION_STATE connectionState, Streamer.STATUS status) {
        if (listener != null) {
            listener.onStateChanged(connectionId, connectionState, status);
        }
    }

    /**
     * Synchronized and guarded by state, so when stop() and the worker's finally race, only one of
     * them closes the sender and reports DISCONNECTED.
     */
    private synchronized void close(Streamer.STATUS status) {
        if (state != SessionState.CLOSED) {
            state = SessionState.CLOSED;

            final SrtSender sender = listener.getSrtSender();
            if (sender != null) {
                sender.srtClose(connectionId);
            }
            notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, status);
        }
    }

    /**
     * Update SRT stats periodically
     */
    private void updateStats(SrtSender sender) throws SendFailedException {
        // Called after every frame that passes the timestamp check; only frame counts that are
        // multiples of the interval trigger the queries below.
        long totalFrames = audioFrameCount + videoFrameCount;
        if (totalFrames % STATS_INTERVAL != 0) {
            return;
        }

        // srtBstats is called before the two counters are read, and a -1 from either read ends the
        // stream as a send failure.
        sender.srtBstats(connectionId);

        long sent = sender.pktSent(connectionId);
        if (sent == -1) {
            throw new SendFailedException();
        }
        packetsSent = sent;

        long dropped = sender.pktSndDrop(connectionId);
        if (dropped == -1) {
            throw new SendFailedException();
        }
        packetsDropped = dropped;
    }
}
