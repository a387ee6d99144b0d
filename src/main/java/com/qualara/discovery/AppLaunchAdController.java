/*
 * Requests an app-launch interstitial through the ad SDK and shows it once the SDK reports it
 * ready. All state is static: the constructor stores the activity, Rhythm() starts a request, and
 * the private listener fills interstitialAdView and sets adReady when the ad arrives. showAd()
 * acts only once that flag is set. Every listener callback also posts a stats record to run on the
 * ad view's UI thread.
 */
package com.qualara.discovery;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.qualara.sdk.NoAdReason;
import com.qualara.sdk.display.AdEventAdapter;
import com.qualara.sdk.display.AdView;
import com.qualara.sdk.display.InterstitialAdView;

import rhythm.android.stats.RhythmStatsGatherer;

public class AppLaunchAdController {
	private static final String TAG = AppLaunchAdController.class.getSimpleName();

	public static final int RHYTHM_ADVIEW = 0;
    public static final int ADMOB_ADVIEW = 1;
    public static final int MM_ADVIEW = 2;

    /**
     * Shared by every instance, so the most recent constructor call decides which activity
     * Rhythm() builds its ad view from.
     */
    static Activity activity;
    static int adViewCalled=0;
    static InterstitialAdView interstitialAdView;
    static boolean adReady=false;
    static boolean adRecieved =false;
	static boolean continueToView = false;
	static int [] screenChangeRandomArr;
	
	public AppLaunchAdController(Activity act){
		activity=act;
    }
	
    /**
     * The view built here is not kept in a field. It reaches interstitialAdView only when the
     * listener's onAdReady fires, so calling showAd() before that does nothing.
     */
    public static void Rhythm(){
        adViewCalled=RHYTHM_ADVIEW;
        AdView rhythmAdView=new InterstitialAdView(activity);
        rhythmAdView.setAdEventListener(new RhythmListener());
        rhythmAdView.setTargeting("applaunch");
        rhythmAdView.requestNewAd();
        
    }
    public void showAd(){
        if (adReady){
            // Only RHYTHM_ADVIEW is shown; any other adViewCalled value clears adReady instead.
            switch (adViewCalled){
            case RHYTHM_ADVIEW:
				Log.i(TAG,"Showing RHYTHM_ADVIEW");
                
				interstitialAdView.setVisibility(View.VISIBLE);
				interstitialAdView.showAsTakeover();
				break;
				default:adReady=false;
			}
        }
    }
    
    public void callForAd(int i){
    	Rhythm();
    }
     
    private static class RhythmListener extends AdEventAdapter<AdView> {

        @Override
        public void onAdReady(AdView adView) {
        	System.err.println("RhythmListener.onAdReady");
	        interstitialAdView=(InterstitialAdView) adView;
            adReady = true;
            continueToView=true;

            adView.post(new Runnable() {
                @Override
                public void run() {
                	RhythmStatsGatherer.recordStat(203, "3", "-1", "4", null);
                }
            });
        }

        @Override
        public void onAdReceived(AdView adView) {
        	System.err.println("RhythmListener.onAdReceived-InterstitialAd");
	        adRecieved = true;

            adView.post(new Runnable() {
                @Override
                public void run() {
					RhythmStatsGatherer.recordStat(203, "1", "-1", "1", null);
                }
            });
        }

        @Override
        public void onNoAdReceived(AdView adView, NoAdReason reason) {
	        // Both flags are cleared, so a later showAd() does nothing until a new onAdReady
	        // arrives.
	        adReady = false;
	        adRecieved = false;

	        final String statReason;
            // The stat's reason code is "2" when the SDK reports noAd and "5" for any other
            // failure.
            if (reason == NoAdReason.noAd) {
                System.err.println("RhythmListener.onNoAdAvailable-InterstitialAd");
                statReason = "2";
			} else {
                System.err.println("RhythmListener.onLoadError");
				statReason = "5";
			}
            adView.setVisibility(View.GONE);

			
			adView.post(new Runnable() {
                @Override
                public void run() {
					RhythmStatsGatherer.recordStat(203, statReason, "-1", "2", null);
                }
             });
        }
    }
}
