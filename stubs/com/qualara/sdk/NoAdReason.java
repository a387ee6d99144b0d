/*
 * Stand-in for the ad SDK (com.qualara.sdk), written from the app's calls: why an ad request
 * ended without an ad.
 */
package com.qualara.sdk;

public enum NoAdReason {
    /** The server had no ad to give. */
    noAd
}
