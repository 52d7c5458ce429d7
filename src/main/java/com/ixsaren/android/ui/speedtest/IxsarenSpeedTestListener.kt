/*
 * Turns the speed-test SDK's listener events into calls on a
 * BroadcastServiceActivity.SpeedTestCallback. The calls follow the order in which the SDK fires
 * its events: started, ping, download start, upload progress, then a finish. The callback's
 * finished hook is reached in three ways: normal completion, a fatal error or an interruption. The
 * class keeps no state of its own.
 */
package com.ixsaren.android.ui.speedtest

import android.util.Log
import com.ixsaren.android.app.IxsarenApp
import com.ixsaren.android.ui.broadcast.BroadcastServiceActivity
import com.speedchecker.android.sdk.Public.SpeedTestListener
import com.speedchecker.android.sdk.Public.SpeedTestResult

/**
 * Forwards only some SDK events to the callback. Server search, download-progress and
 * download-finished events are dropped.
 */
class IxsarenSpeedTestListener(
    private val testCallback: BroadcastServiceActivity.SpeedTestCallback
) : SpeedTestListener {

    override fun onTestStarted() {
        testCallback.testStarted()
    }

    override fun onFindingBestServerStarted() {
    }

    /**
     * This failure is only logged, and the callback is not told. The SDK is left to decide whether
     * a later finish event follows.
     */
    override fun onFetchServerFailed(p0: Int) {
        IxsarenApp.log("onFetchServerFailed() called")
    }

    /**
     * The result passed on is the upload speed. For a null result the callback gets 0f, a ping of
     * -1 and the server name "Failed".
     */
    override fun onTestFinished(result: SpeedTestResult?) {
        testCallback.finished(
            result = result?.uploadSpeed ?: 0f,
            pingResult = result?.ping ?: -1,
            serverName = result?.serverInfo ?: "Failed"
        )
    }

    override fun onPingStarted() {
        testCallback.pingStarted()
    }

    /**
     * Both ping values go to the callback unchanged and in the same order.
     */
    override fun onPingFinished(p0: Int, p1: Int) {
        testCallback.pingFinished(p0, p1)
    }

    override fun onDownloadTestStarted() {
        testCallback.downloadStarted()
    }

    override fun onDownloadTestProgress(p0: Int, p1: Double, p2: Double) {
    }

    override fun onDownloadTestFinished(speed: Double) {
    }

    override fun onUploadTestStarted() {
        testCallback.uploadStarted()
    }

    /**
     * Only the first Int is forwarded, and both Double values are dropped.
     */
    override fun onUploadTestProgress(p0: Int, p1: Double, p2: Double) {
        testCallback.uploadProgress(p0)
    }

    override fun onUploadTestFinished(speed: Double) {
        testCallback.finishUpload(speed)
    }

    override fun onTestWarning(p0: String?) {
        Log.d(TAG, "onTestWarning() called with: p0 = $p0")
    }

    /**
     * Both the fatal-error and the interrupted path end the test with 0f and null ping and server.
     * A null SpeedTestResult in onTestFinished gives -1 and "Failed" instead.
     */
    override fun onTestFatalError(p0: String?) {
        Log.d(TAG, "onTestFatalError() called with: p0 = $p0")
        testCallback.finished(result = 0f, pingResult = null, serverName = null)
    }

    override fun onTestInterrupted(p0: String?) {
        Log.d(TAG, "onTestInterrupted() called with: p0 = $p0")
        testCallback.finished(result = 0f, pingResult = null, serverName = null)
    }

    companion object {
        private const val TAG = "IxsarenSpeedTestListene"
    }
}
