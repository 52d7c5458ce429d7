// Stand-in for the Speedchecker SDK's server-search callback (the SDK is not served).
package com.speedchecker.android.sdk.Public;

/** Receives the server getBestServer found, or null when the endpoint is not set or not reachable. */
public interface BestServerListener {
    void onBestServerFound(Server server);
}
