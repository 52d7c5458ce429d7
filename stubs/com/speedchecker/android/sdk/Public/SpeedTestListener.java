// Stand-in for the Speedchecker SDK's test listener (the SDK is not served): the callbacks SpeedcheckerSDK.SpeedTest delivers.
package com.speedchecker.android.sdk.Public;

/**
 * Callbacks of one speed test, delivered on the main thread in this order: onTestStarted,
 * onPingStarted, onPingFinished, onUploadTestStarted, onUploadTestProgress (repeatedly),
 * onUploadTestFinished, onTestFinished; or onTestFatalError when the endpoint is not set or not
 * reachable. The stand-in runs no download test.
 */
public interface SpeedTestListener {
    void onTestStarted();

    void onFindingBestServerStarted();

    /** The server search failed; the code is the HTTP status, or -1 when no reply came. */
    void onFetchServerFailed(int code);

    void onTestFinished(SpeedTestResult result);

    void onPingStarted();

    /** Ping in milliseconds and its jitter (0 for the stand-in's single sample). */
    void onPingFinished(int ping, int jitter);

    void onDownloadTestStarted();

    void onDownloadTestProgress(int percent, double speedMbps, double transferredMb);

    void onDownloadTestFinished(double speedMbps);

    void onUploadTestStarted();

    /** Percent of the upload sent, the speed so far in Mbit/s and the megabytes sent. */
    void onUploadTestProgress(int percent, double speedMbps, double transferredMb);

    /** Upload speed in Mbit/s. */
    void onUploadTestFinished(double speedMbps);

    void onTestWarning(String warning);

    void onTestFatalError(String error);

    void onTestInterrupted(String reason);
}
