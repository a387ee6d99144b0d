/*
 * Stand-in for the ad SDK (com.qualara.sdk.display), written from the app's calls: the ad view's
 * listener, with empty callbacks to override.
 */
package com.qualara.sdk.display;

import com.qualara.sdk.NoAdReason;

public class AdEventAdapter<T extends AdView> {

    public AdEventAdapter() {
    }

    /** The ad's data has arrived. */
    public void onAdReceived(T adView) {
    }

    /** The ad can be shown. */
    public void onAdReady(T adView) {
    }

    public void onNoAdReceived(T adView, NoAdReason reason) {
    }
}
