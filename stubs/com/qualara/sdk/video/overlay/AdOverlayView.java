/*
 * Stand-in for the ad SDK (com.qualara.sdk.video.overlay), written from the app's calls: the
 * overlay shown over an in-video ad. Here a plain view, handed to the delegate (posted on the
 * main thread) once made; a click on it is passed to the delegate.
 */
package com.qualara.sdk.video.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.qualara.sdk.video.model.AdMedia;

public class AdOverlayView extends View {

    /** What the app does with the overlay. */
    public abstract static class ExternalOverlayDelegate {
        /** The plain overlay of this stand-in needs none of these. */
        public ExternalOverlayDelegate(Context context, String requestId, AdMedia media) {
        }

        protected abstract void overlayClicked();

        public abstract void overlayViewReady(AdOverlayView overlayView);
    }

    public AdOverlayView(Context context, final ExternalOverlayDelegate delegate, AdMedia media) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.overlayClicked();
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.overlayViewReady(AdOverlayView.this);
            }
        });
    }
}
