// Stand-in for the streaming library's video encoder output (com.dorsara.libstream), which no
// registry serves: where encoded video frames go.
package com.dorsara.libstream;

interface VideoListener {
    byte[] NAL_SEPARATOR = {0x00, 0x00, 0x00, 0x01};

    void onVideoFrame(MediaFrame frame);
}
