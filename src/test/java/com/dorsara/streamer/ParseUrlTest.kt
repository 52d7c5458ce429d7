package com.dorsara.streamer

import com.dorsara.streamer.preference.app
import com.dorsara.streamer.preference.str
import com.ixsaren.android.AppTest
import com.ixsaren.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The stream URL rules the connection editor and the streamer rest on. */
class ParseUrlTest : AppTest() {
    @Test
    fun acceptsRtmpRtspSrtAndRefusesBadUrlsWithTheirError() {
        val rtmp = SettingsUtils.parseUrl(app, " rtmps://user:pw@127.0.0.1:443/live/a/b ")
        assertEquals(listOf("rtmps://user:pw@127.0.0.1:443/live/a/b", "127.0.0.1"), listOf(rtmp.uri, rtmp.host))
        assertEquals(443, rtmp.port)
        assertEquals("rtsp://127.0.0.1", SettingsUtils.parseUrl(app, "rtsp://127.0.0.1").uri)
        assertEquals(9000, SettingsUtils.parseUrl(app, "srt://127.0.0.1:9000").port)

        mapOf(
            "  " to str(R.string.no_url),
            "127.0.0.1/live/s" to str(R.string.no_scheme),
            "http://127.0.0.1/live/s" to "Unsupported URL scheme: http",
            "rtmp:///live/s" to str(R.string.no_host),
            "srt://127.0.0.1" to str(R.string.no_port),
            "rtmp://127.0.0.1/live" to str(R.string.no_app_stream),
            "rtsp://user@127.0.0.1/cam" to str(R.string.need_login_pass),
        ).forEach { (url, error) ->
            val result = SettingsUtils.parseUrl(app, url)
            assertNull(url, result.uri)
            assertEquals(url, error, result.error)
        }
    }
}
