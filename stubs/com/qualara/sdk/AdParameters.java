/*
 * Stand-in for the ad SDK (com.qualara.sdk), written from the app's calls: the SDK's version.
 */
package com.qualara.sdk;

public class AdParameters {
    private static final String VERSION = "0.0-standin";

    private AdParameters() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
