// Stand-in for the Speedchecker SDK's server location (the SDK is not served): what BroadcastServiceActivity reads.
package com.speedchecker.android.sdk.Public;

/** Where a speed-test server is; either part may be unknown (null). */
public class Location {
    public final String City;
    public final String CountryCode;

    public Location(String city, String countryCode) {
        this.City = city;
        this.CountryCode = countryCode;
    }
}
