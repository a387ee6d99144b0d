/*
 * Stand-in for the ad SDK (com.qualara.sdk.display), written from the app's calls: a full-screen
 * ad view; like AdView it never has an ad.
 */
package com.qualara.sdk.display;

import android.content.Context;
import android.util.Log;

public class InterstitialAdView extends AdView {

    public InterstitialAdView(Context context) {
        super(context);
    }

    /** Would show the loaded ad full screen; there never is one. */
    public void showAsTakeover() {
        Log.i("InterstitialAdView", "no ad to show");
    }
}
