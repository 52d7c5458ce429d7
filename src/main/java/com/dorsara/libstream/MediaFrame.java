/*
 * Holds one encoded audio or video frame. Each frame has a byte buffer sized when it is created
 * and a fixed decode timestamp, media type and MIME type. Presentation time, codec flags, duration
 * and buffer index are set afterwards through setters. For video, key-frame detection checks the
 * codec flags first and then, for AVC only, the NAL header byte that follows the separator.
 */
package com.dorsara.libstream;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class MediaFrame {
    @Retention(RetentionPolicy.SOURCE)
    @interface FrameMarker {

    }

    enum MediaType {
        VIDEO,
        AUDIO
    }

    private final long dts;
    private final MediaType type;
    private final String mimeType;
    private final byte[] buffer;
    private long pts;
    private int flags;
    private long duration;
    // The frame's position in the stream buffer, given by the buffer as it takes the frame.
    private long index;

    private MediaFrame(long dts, MediaType type, String mimeType, int frameSize) {
        this.dts = dts;
        this.type = type;
        this.mimeType = mimeType;
        // -1 stands for an unknown duration until setDuration is called.
        this.duration = -1;
        // The buffer has exactly frameSize bytes, and callers fill it in place through getBuffer.
        this.buffer = new byte[frameSize];
    }

    static MediaFrame createAudio(long dts, int frameSize) {
        return new MediaFrame(dts, MediaType.AUDIO, MediaFormat.MIMETYPE_AUDIO_AAC, frameSize);
    }

    int getFlags() {
        return flags;
    }

    long getDts() {
        return dts;
    }

    long getDuration() {
        return duration;
    }

    long getIndex() {
        return index;
    }

    MediaType getType() {
        return type;
    }

    int getPayloadLength() {
        // The separator length is subtracted for every frame, audio included. For example, a
        // 100-byte buffer with a 4-byte separator gives 96.
        return (getBuffer().length - getSeparatorLength());
    }

    int getSeparatorLength() {
        return VideoListener.NAL_SEPARATOR.length;
    }

    long getPts() {
        return pts;
    }

    boolean isKeyFrame() {
        if (MediaType.VIDEO != type) {
            throw new IllegalArgumentException("not applicable to audio frame");
        }
        if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            return true;
        }
        // For AVC, the buffer must hold at least one byte past the separator.
        if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            // NAL unit header, after the separator: nal_ref_idc must be non-zero and nal_unit_type 5
            // marks an IDR slice
            final byte nalHeader = buffer[getSeparatorLength()];
            // The mask drops the sign bits that the shift carries in. A header of 0x65 gives
            // refIdc 3 and type 5, so the frame counts as a key frame.
            final int refIdc = (nalHeader >> 5) & 0x03;
            final int nalUnitType = nalHeader & 0x1f;
            if ((refIdc != 0) && (nalUnitType == 0x05)) {
                return true;
            }
        }
        return false;
    }

    static MediaFrame createVideo(long dts, String mimeType, int frameSize) {
        return new MediaFrame(dts, MediaType.VIDEO, mimeType, frameSize);
    }

    void setPts(long pts) {
        this.pts = pts;
    }

    void setFlags(int flag) {
        flags = flag;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    void setIndex(long index) {
        this.index = index;
    }

    byte[] getBuffer() {
        return buffer;
    }

}
