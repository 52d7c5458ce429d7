// Stand-in for the streaming library's RTMP and RTSP connections (com.dorsara.libstream), which no
// registry serves: opens a real TCP connection to the URL's host and port (1935 for rtmp, 554 for
// rtsp when the URL names none) and sends the buffered frames, each as an FLV-like tag: type (8
// audio, 9 video), 3-byte length, 4-byte timestamp in ms, then the frame. No protocol handshake.
package com.dorsara.libstream;

import android.net.Uri;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class TcpConnection extends BaseConnection {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int IDLE_SLEEP_MS = 10;

    private final int mConnectionId;
    private final ConnectionListener mListener;
    private final String mUri;
    private final Streamer.MODE mMode;
    private final Socket mSocket = new Socket();
    private Thread mWorker;
    private boolean mClosed;

    private volatile long mBytesSent;
    private volatile long mVideoFrames;
    private volatile long mAudioFrames;

    TcpConnection(int connectionId, ConnectionListener listener, String uri, Streamer.MODE mode) {
        mConnectionId = connectionId;
        mListener = listener;
        mUri = uri;
        mMode = mode;
    }

    @Override
    void start() {
        mWorker = new Thread(this::run, "TcpConnection-" + mConnectionId);
        mWorker.start();
    }

    private void run() {
        mListener.onStateChanged(mConnectionId, Streamer.CONNECTION_STATE.INITIALIZED, Streamer.STATUS.SUCCESS);
        Uri uri = Uri.parse(mUri);
        int port = uri.getPort() > 0 ? uri.getPort() : (uri.getScheme().startsWith("rtsp") ? 554 : 1935);
        try {
            mSocket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
        } catch (IOException | IllegalArgumentException e) {
            close(Streamer.STATUS.CONN_FAIL);
            return;
        }
        mListener.onStateChanged(mConnectionId, Streamer.CONNECTION_STATE.CONNECTED, Streamer.STATUS.SUCCESS);
        mListener.onStateChanged(mConnectionId, Streamer.CONNECTION_STATE.SETUP, Streamer.STATUS.SUCCESS);

        StreamBuffer buffer = mListener.getStreamBuffer();
        long next = 0;
        long baseTimestamp = -1;
        try {
            DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());
            while (!Thread.currentThread().isInterrupted()) {
                MediaFrame frame = buffer.getFrame(next);
                if (frame == null) {
                    Thread.sleep(IDLE_SLEEP_MS);
                    continue;
                }
                next = frame.getIndex() + 1;
                boolean video = frame.getType() == MediaFrame.MediaType.VIDEO;
                if (video ? mMode == Streamer.MODE.AUDIO_ONLY : mMode == Streamer.MODE.VIDEO_ONLY) {
                    continue;
                }
                // The stream starts at the first video key frame, or at once for audio only.
                if (baseTimestamp < 0) {
                    if (mMode != Streamer.MODE.AUDIO_ONLY && !(video && frame.isKeyFrame())) {
                        continue;
                    }
                    baseTimestamp = frame.getPts();
                    mListener.onStateChanged(mConnectionId, Streamer.CONNECTION_STATE.RECORD, Streamer.STATUS.SUCCESS);
                }
                long timestamp = frame.getPts() - baseTimestamp;
                if (timestamp < 0) {
                    continue;
                }
                byte[] data = frame.getBuffer();
                writeTag(out, video ? 9 : 8, data, timestamp / 1000);
                mBytesSent += 8 + data.length;
                if (video) {
                    mVideoFrames++;
                } else {
                    mAudioFrames++;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            close(Streamer.STATUS.CONN_FAIL);
        }
    }

    /**
     * Unlike a standard FLV tag, whose 11-byte header puts the lower 24 timestamp bits first, then
     * an extension byte with the upper 8, then a 3-byte stream id, and which is followed by a
     * 4-byte previous-tag size, this stub writes an 8-byte header with a plain big-endian 4-byte
     * timestamp and nothing after the data. A 100-byte video frame at 40 ms goes out as 09, 00 00
     * 64, 00 00 00 28 and the 100 bytes, 108 in all, which is the 8 + length added to mBytesSent.
     */
    private static void writeTag(DataOutputStream out, int type, byte[] data, long timestampMs) throws IOException {
        out.writeByte(type);
        out.writeByte(data.length >> 16);
        out.writeShort(data.length);
        out.writeInt((int) timestampMs);
        out.write(data);
        out.flush();
    }

    private synchronized void close(Streamer.STATUS status) {
        if (mClosed) {
            return;
        }
        mClosed = true;
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
        mListener.onStateChanged(mConnectionId, Streamer.CONNECTION_STATE.DISCONNECTED, status);
    }

    @Override
    void stop() {
        close(Streamer.STATUS.SUCCESS);
        if (mWorker != null) {
            mWorker.interrupt();
            try {
                mWorker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    long getVideoFrameCount() {
        return mVideoFrames;
    }

    @Override
    long getAudioFrameCount() {
        return mAudioFrames;
    }

    @Override
    long getBytesSent() {
        return mBytesSent;
    }

    @Override
    long getPacketsSent() {
        return mVideoFrames + mAudioFrames;
    }

    @Override
    long getPacketsDropped() {
        return 0;
    }
}
