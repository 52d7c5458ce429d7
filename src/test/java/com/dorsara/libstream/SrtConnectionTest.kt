package com.dorsara.libstream

import android.media.MediaCodec
import android.media.MediaFormat
import com.dorsara.libsrtsender.SrtSender
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

/** An SRT connection sends the buffered frames in their order, each once, whatever they last. */
class SrtConnectionTest {
    @Test
    fun framesOf33MsAreEachSentOnceInOrder() {
        val avc = MediaFormat.MIMETYPE_VIDEO_AVC
        val buffer = StreamBuffer(10)
        buffer.videoFormat = StreamBuffer.VideoFormat().apply { mimeType = avc; sps = byteArrayOf(0x67); pps = byteArrayOf(0x68) }
        val frames = (0..4).map { i ->
            MediaFrame.createVideo(i * 33_333L + 1, avc, 8).apply { pts = dts; duration = 33_333; flags = MediaCodec.BUFFER_FLAG_KEY_FRAME }
        }
        frames.forEach(buffer::onVideoFrame)
        val sent = CopyOnWriteArrayList<ByteArray>()
        val sender = object : SrtSender() {
            override fun srtConnect(id: Int, mode: Int, host: String?, port: Int, status: IntArray) = 0
            override fun sendPatPmt(id: Int, video: Int, audio: Int, status: IntArray) = 0
            override fun sendVideoFrame(id: Int, type: Int, config: ByteArray, ts: Long, scale: Int, frame: ByteArray, key: Boolean, status: IntArray): Int {
                sent += frame
                return frame.size
            }
        }
        val connection = SrtConnection(1, object : ConnectionListener {
            override fun getStreamBuffer() = buffer
            override fun getSrtSender() = sender
            override fun onStateChanged(id: Int, state: Streamer.CONNECTION_STATE, status: Streamer.STATUS) {}
        }, SrtConfig().apply { mode = Streamer.MODE.VIDEO_ONLY }, null)
        connection.start()
        repeat(50) { if (sent.size < frames.size) Thread.sleep(100) }
        connection.stop()
        assertEquals(frames.map { it.buffer }, sent.toList())
    }
}
