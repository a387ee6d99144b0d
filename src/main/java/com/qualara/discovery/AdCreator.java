/*
 * Keeps one interstitial ad from the display SDK in static fields that every instance shares. The
 * constructor stores the activity; Rhythm then creates the view, targets it at screen changes, and
 * requests an ad. RhythmListener sets adReady when the ad is ready and records stats on ready,
 * received and failure. showAd displays a ready ad as a takeover and then always requests the next
 * one. initializeWeight fills the weight table that getRandomValue draws from.
 */
package com.qualara.discovery;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.qualara.sdk.NoAdReason;
import com.qualara.sdk.display.AdEventAdapter;
import com.qualara.sdk.display.AdView;
import com.qualara.sdk.display.InterstitialAdView;

import java.util.Random;

import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.widget.InterstitialAdUnit;

public class AdCreator {

	static InterstitialAdView interstitialAdView;
	static int adViewCalled = 0;
	public static final int RHYTHM_ADVIEW = 0;
	public static final int ADMOB_ADVIEW = 1;
	public static final int MM_ADVIEW = 2;
	static int[] screenChangeRandomArr;
	/**
	 * Set by the constructor and read by Rhythm, so a newer instance replaces it for all callers.
	 */
	static Activity activity;
	static boolean adReady = false;
	private static final String TAG = AdCreator.class.getSimpleName();
	public static void Rhythm(){
		
		adViewCalled = RHYTHM_ADVIEW;
		// Cleared before the request so that showAd waits for the new ad to be ready.
		adReady = false;
		interstitialAdView = new InterstitialAdView(activity);
		interstitialAdView.setAdEventListener(new RhythmListener());
		interstitialAdView.setTargeting("screenchange");
		interstitialAdView.requestNewAd();
		
	}


	public AdCreator(Activity act){
		activity = act;

	}
	/**
	 * Rhythm sets adViewCalled to RHYTHM_ADVIEW, so a ready ad takes the first case.
	 */
	public void showAd(){
		if(adReady){
			switch(adViewCalled){
			case RHYTHM_ADVIEW:
				Log.i(TAG, "Showing RHYTHM_ADVIEW");
				interstitialAdView.setVisibility(View.VISIBLE);
				interstitialAdView.showAsTakeover();
				break;
			default:
				adReady = false;
				break;
			}
		}
		// The next request follows whether or not an ad was shown.
		this.callForAd();

	}

	/**
	 * Each type's chance equals its share of the table; an empty or unset table gives
	 * RHYTHM_ADVIEW.
	 */
	public static int getRandomValue(){
		Random rand = new Random();
		if(screenChangeRandomArr != null && screenChangeRandomArr.length > 0)
			return screenChangeRandomArr[rand.nextInt(screenChangeRandomArr.length)];
		else
			return RHYTHM_ADVIEW;
	}

	public static void callForAd(){
		Rhythm();


	}
	/**
	 * Weights 2, 1 and 1 with a total of 4 fill the table as RHYTHM, RHYTHM, ADMOB, MM.
	 */
	public void initializeWeight(){
		InterstitialAdUnit interstitialAdUnit = InterstitialAdUnit.screenChangeinstance();
		if(interstitialAdUnit != null){
			screenChangeRandomArr = new int[interstitialAdUnit.getTotalWeight()];
			int rhythm_weight = interstitialAdUnit.getRhythmWeight();
			int admob_weight = interstitialAdUnit.getAddMobWeight();
			int mm_weight = interstitialAdUnit.getMmWeight();
			for(int i = 0;i < rhythm_weight;i++){
				screenChangeRandomArr[i] = RHYTHM_ADVIEW;
			}
			for(int i = rhythm_weight;i < (admob_weight + rhythm_weight);i++){
				screenChangeRandomArr[i] = ADMOB_ADVIEW;
			}
			for(int i = (admob_weight + rhythm_weight);i < interstitialAdUnit.getTotalWeight();i++){
				screenChangeRandomArr[i] = MM_ADVIEW;
			}
		}

	}

	private static class RhythmListener extends AdEventAdapter<AdView> {
		@Override
		public void onAdReady(AdView adView) {
			System.err.println("RhythmListener.onAdReady");
			// Keeps the view that reported ready, so showAd displays that one.
			interstitialAdView = (InterstitialAdView) adView;
			adReady = true;
			// The stat is recorded on the view's thread by posting to it.
			adView.post(new Runnable() {
				@Override
				public void run() {
					RhythmStatsGatherer.recordStat(204, "3","-1","1", null);
				}
			});
		}

		@Override
		public void onAdReceived(AdView adView) {
			System.err.println("RhythmListener.onAdReceived");
			adView.post(new Runnable() {
				@Override
				public void run() {
					RhythmStatsGatherer.recordStat(204, "1","-1","1", null);
				}
			});
		}

		@Override
		public void onNoAdReceived(AdView adView, NoAdReason reason) {
			String statReason;
			// An empty ad and any other failure are recorded under different reason codes.
			if(reason == NoAdReason.noAd){
				System.err.println("RhythmListener.onNoAdAvailable-InterstitialAd");
				statReason = "2";
			}
			else{
				System.err.println("RhythmListener.onLoadError");
				statReason = "5";
			}
			adView.setVisibility(View.GONE);
			
			adView.post(new Runnable() {
				@Override
				public void run() {
					RhythmStatsGatherer.recordStat(204, statReason,"-1","2", null);
				}
			});
		}
	}
	
}
