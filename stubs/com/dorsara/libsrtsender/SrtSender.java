// Stand-in for the native SRT/RIST sender (com.dorsara.libsrtsender.SrtSender), which no registry
// serves. Each session is carried over a real TCP connection to the given host and port instead
// of SRT's UDP, so connecting fails when nothing listens there. Frames are written as 188-byte
// MPEG-TS packets (PAT/PMT, video and audio PIDs, payload padded with 0xFF); the return value of a
// send is the number of bytes written, or -1 with the reason code left in the status holder
// (2: connect failed, 3: send failed).
package com.dorsara.libsrtsender;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SrtSender {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int TS_PACKET = 188;
    private static final int TS_PAYLOAD = 184;
    private static final int PID_PAT = 0x0000;
    private static final int PID_PMT = 0x1000;
    private static final int PID_VIDEO = 0x0100;
    private static final int PID_AUDIO = 0x0101;

    private static final class Session {
        final Socket socket = new Socket();
        OutputStream out;
        final int[] continuity = new int[0x2000];
        long packetsSent;
    }

    private final Map<Integer, Session> mSessions = new ConcurrentHashMap<>();

    public void register(int connectionId, int type, boolean encrypted, String passphrase, int pbkeylen,
                         int latency, int maxbw, String streamId, int retransmitAlgo) {
        mSessions.put(connectionId, new Session());
    }

    public void ristRegister(int connectionId, int type) {
        mSessions.put(connectionId, new Session());
    }

    public int srtConnect(int connectionId, int connectMode, String host, int port, int[] status) {
        return connect(connectionId, host, port, status);
    }

    public int ristConnect(int connectionId, String uri, int profile) {
        Uri parsed = Uri.parse(uri);
        return connect(connectionId, parsed.getHost(), parsed.getPort(), new int[1]);
    }

    private int connect(int connectionId, String host, int port, int[] status) {
        Session session = mSessions.get(connectionId);
        if (session == null) {
            return -1;
        }
        try {
            session.socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            session.out = session.socket.getOutputStream();
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            status[0] = 2;
            return -1;
        }
    }

    public int sendPatPmt(int connectionId, int videoStreamType, int audioStreamType, int[] status) {
        byte[] pat = {0x00, 0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                0x00, 0x01, (byte) (0xe0 | PID_PMT >> 8), (byte) PID_PMT};
        byte[] pmt = {0x00, 0x02, (byte) 0xb0, 0x17, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                (byte) (0xe0 | PID_VIDEO >> 8), (byte) PID_VIDEO, (byte) 0xf0, 0x00,
                (byte) videoStreamType, (byte) (0xe0 | PID_VIDEO >> 8), (byte) PID_VIDEO, (byte) 0xf0, 0x00,
                (byte) audioStreamType, (byte) (0xe0 | PID_AUDIO >> 8), (byte) PID_AUDIO, (byte) 0xf0, 0x00};
        int patBytes = write(connectionId, PID_PAT, pat, status);
        if (patBytes == -1) {
            return -1;
        }
        int pmtBytes = write(connectionId, PID_PMT, pmt, status);
        return pmtBytes == -1 ? -1 : patBytes + pmtBytes;
    }

    public int sendAacFrame(int connectionId, int profile, int sampleRate, int channels, long timestamp,
                            int timescale, byte[] frame, boolean audioOnly, int[] status) {
        return write(connectionId, PID_AUDIO, frame, status);
    }

    public int sendVideoFrame(int connectionId, int streamType, byte[] codecConfig, long timestamp,
                              int timescale, byte[] frame, boolean keyFrame, int[] status) {
        if (keyFrame) {
            byte[] payload = new byte[codecConfig.length + frame.length];
            System.arraycopy(codecConfig, 0, payload, 0, codecConfig.length);
            System.arraycopy(frame, 0, payload, codecConfig.length, frame.length);
            frame = payload;
        }
        return write(connectionId, PID_VIDEO, frame, status);
    }

    private int write(int connectionId, int pid, byte[] payload, int[] status) {
        Session session = mSessions.get(connectionId);
        if (session == null || session.out == null) {
            status[0] = 3;
            return -1;
        }
        int packets = (payload.length + TS_PAYLOAD - 1) / TS_PAYLOAD;
        byte[] data = new byte[packets * TS_PACKET];
        Arrays.fill(data, (byte) 0xff);
        for (int i = 0; i < packets; i++) {
            int offset = i * TS_PACKET;
            data[offset] = 0x47;
            data[offset + 1] = (byte) ((i == 0 ? 0x40 : 0) | (pid >> 8));
            data[offset + 2] = (byte) pid;
            data[offset + 3] = (byte) (0x10 | session.continuity[pid]);
            session.continuity[pid] = (session.continuity[pid] + 1) & 0x0f;
            int length = Math.min(TS_PAYLOAD, payload.length - i * TS_PAYLOAD);
            System.arraycopy(payload, i * TS_PAYLOAD, data, offset + 4, length);
        }
        try {
            session.out.write(data);
            session.out.flush();
        } catch (IOException e) {
            status[0] = 3;
            return -1;
        }
        session.packetsSent += packets;
        return data.length;
    }

    /**
     * Counters are kept as packets are written, so there is nothing to fetch.
     */
    public void srtBstats(int connectionId) {
    }

    public long pktSent(int connectionId) {
        Session session = mSessions.get(connectionId);
        return session == null ? -1 : session.packetsSent;
    }

    /**
     * TCP does not drop packets.
     */
    public long pktSndDrop(int connectionId) {
        return mSessions.containsKey(connectionId) ? 0 : -1;
    }

    public void srtClose(int connectionId) {
        Session session = mSessions.get(connectionId);
        if (session != null) {
            try {
                session.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void unregister(int connectionId) {
        srtClose(connectionId);
        mSessions.remove(connectionId);
    }
}
