/*
 * Stand-in for the ad SDK (com.qualara.sdk.display), written from the app's calls: an ad view
 * that never has an ad. A request ends, posted on the main thread, in
 * onNoAdReceived(view, NoAdReason.noAd).
 */
package com.qualara.sdk.display;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.qualara.sdk.NoAdReason;

public class AdView extends FrameLayout {
    private static final String TAG = "AdView";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdEventAdapter<AdView> listener;
    private String targeting;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdEventListener(AdEventAdapter<AdView> listener) {
        this.listener = listener;
    }

    public void setTargeting(String targeting) {
        this.targeting = targeting;
    }

    public void requestNewAd() {
        Log.i(TAG, "ad requested, targeting " + targeting + ": no ad");
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAdReceived(AdView.this, NoAdReason.noAd);
                }
            }
        });
    }
}
