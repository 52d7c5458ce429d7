package com.dorsara.libstream

import android.media.MediaFormat
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** An AVC frame's buffer starts with the NAL separator; its header byte tells an IDR slice. */
class MediaFrameTest {
    private fun avc(vararg bytes: Int) = MediaFrame.createVideo(1, MediaFormat.MIMETYPE_VIDEO_AVC, bytes.size).apply {
        bytes.forEachIndexed { i, b -> buffer[i] = b.toByte() }
    }

    @Test
    fun idrFrameWithoutTheCodecFlagIsAKeyFrame() {
        assertTrue(avc(0, 0, 0, 1, 0x65, 0x88).isKeyFrame)
        assertFalse(avc(0, 0, 0, 1, 0x41, 0x9a).isKeyFrame)
    }
}
