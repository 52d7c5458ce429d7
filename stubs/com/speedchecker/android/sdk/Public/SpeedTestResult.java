// Stand-in for the Speedchecker SDK's test result (the SDK is not served): what IxsarenSpeedTestListener reads.
package com.speedchecker.android.sdk.Public;

/** Result of a finished speed test. */
public class SpeedTestResult {
    private final float uploadSpeed;
    private final int ping;
    private final String serverInfo;

    public SpeedTestResult(float uploadSpeed, int ping, String serverInfo) {
        this.uploadSpeed = uploadSpeed;
        this.ping = ping;
        this.serverInfo = serverInfo;
    }

    /** Upload speed in Mbit/s. */
    public float getUploadSpeed() {
        return uploadSpeed;
    }

    /** Ping in milliseconds. */
    public int getPing() {
        return ping;
    }

    /** The server's name, as the endpoint's ping reply gives it. */
    public String getServerInfo() {
        return serverInfo;
    }
}
