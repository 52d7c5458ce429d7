// Stand-in for the Speedchecker SDK's server record (the SDK is not served): what BroadcastServiceActivity reads.
package com.speedchecker.android.sdk.Public;

/** The speed-test server that SpeedcheckerSDK.SpeedTest.getBestServer found. */
public class Server {
    public final Location Location;

    public Server(Location location) {
        this.Location = location;
    }
}
