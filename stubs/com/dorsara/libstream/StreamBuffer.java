// Stand-in for the streaming library's frame buffer (com.dorsara.libstream), which no registry
// serves: the encoders' output in order, each frame numbered (the buffer sets the frame's index),
// read by every connection at its own position. It keeps the newest maxItems.
package com.dorsara.libstream;

import java.util.ArrayDeque;

class StreamBuffer implements VideoListener {
    private final int mMaxItems;

    static class VideoFormat {
        String mimeType;
        byte[] vps;
        byte[] sps;
        byte[] pps;
    }

    static class AudioFormat {
        int sampleRate;
        int channelCount;
        int profile;
    }

    private final ArrayDeque<MediaFrame> mFrames = new ArrayDeque<>();
    private long mNextIndex;
    private VideoFormat mVideoFormat;
    private AudioFormat mAudioFormat;

    StreamBuffer(int maxItems) {
        mMaxItems = maxItems;
    }

    synchronized VideoFormat getVideoFormat() {
        return mVideoFormat;
    }

    synchronized void setVideoFormat(VideoFormat format) {
        mVideoFormat = format;
    }

    synchronized AudioFormat getAudioFormat() {
        return mAudioFormat;
    }

    synchronized void setAudioFormat(AudioFormat format) {
        mAudioFormat = format;
    }

    @Override
    public void onVideoFrame(MediaFrame frame) {
        add(frame);
    }

    public void onAudioFrame(MediaFrame frame) {
        add(frame);
    }

    private synchronized void add(MediaFrame frame) {
        frame.setIndex(mNextIndex++);
        mFrames.addLast(frame);
        if (mFrames.size() > mMaxItems) {
            mFrames.removeFirst();
        }
    }

    /**
     * The oldest frame numbered index or later, or null when there is none yet.
     */
    synchronized MediaFrame getFrame(long index) {
        for (MediaFrame frame : mFrames) {
            if (frame.getIndex() >= index) {
                return frame;
            }
        }
        return null;
    }
}
