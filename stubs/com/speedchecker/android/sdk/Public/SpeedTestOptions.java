// Stand-in for the Speedchecker SDK's test options (the SDK is not served): only what the app sets.
package com.speedchecker.android.sdk.Public;

/** Options of a speed test. */
public class SpeedTestOptions {
    /** Length of the download test; the app sets 0 (no download test), and the stand-in runs none. */
    public int downloadTimeMs;
}
