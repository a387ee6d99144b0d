/*
 * Shows an editable base-server-URL preference stored in the app's Discovery preference file, the
 * same file and key that DiscoveryUtilities.getBaseServerUri reads. Each accepted change is also
 * copied, trimmed, into a separate preference file under its own key, or removed there when blank,
 * and the preference summary is refreshed. The activity reports RESULT_CANCELED until a change
 * arrives, then RESULT_OK. Shared-preference lookups are logged, and resume and pause each record
 * a usage stat.
 */
package com.qualara.discovery;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.util.Log;

import rhythm.android.stats.RhythmStatsGatherer;

public class SettingsActivity extends PreferenceActivity implements OnPreferenceChangeListener {
	private EditTextPreference pref;
	
	public static final String BASE_SERVER_URL_KEY ="baseurl";
	
	/**
	 * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
	 */
	@Override
	public boolean onPreferenceChange(Preference p, Object value) { 
		// This runs before the preference saves the new value, so the main file still holds the
		// old URL here; returning true below lets the new value be saved.
		System.err.println("SettingsActivity.onPreferenceChange() p: "+p+" value "+value);
		String newBaseUrl = (String) value;
		
		SharedPreferences prefs = getSharedPreferences("rnmdSDKPrefs", MODE_PRIVATE);
		SharedPreferences.Editor rhythmEditor = prefs.edit();
		// An empty or blank entry removes the mirrored key rather than storing an empty string.
		if(newBaseUrl == null || newBaseUrl.trim().equals("")) {
			rhythmEditor.remove("rnmdAdServer");
		} else {			
			// store without surrounding whitespace
			rhythmEditor.putString("rnmdAdServer", newBaseUrl.trim());
		}		
		// commit writes synchronously, so the copied value is on disk before this listener
		// returns.
		rhythmEditor.commit();
		
		
		updateSummaries(newBaseUrl);
		setResult(Activity.RESULT_OK);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// This must come before addPreferencesFromResource, so that the preferences built from the
		// XML read and write this named file instead of the default one.
		getPreferenceManager().setSharedPreferencesName(DiscoveryConstants.SHARED_PREF_NAME);
		
		addPreferencesFromResource(R.xml.config); 
		pref = (EditTextPreference) findPreference(BASE_SERVER_URL_KEY);
		if(pref != null) {
			pref.setOnPreferenceChangeListener(this);
		}
		// Seeds the summary at startup, before any change event, from whatever the preference
		// currently holds.
		updateSummaries(pref.getText());
		
		// The result stays CANCELED unless onPreferenceChange later replaces it with OK.
		setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * shows the configured value, or "default" when none is set, as the preference summary
	 */
	protected void updateSummaries(String newValue) {
		String summaryVal;
		// For example, null or "   " gives "default", while " x " is shown with its spaces because
		// the value itself is not trimmed.
		if(newValue != null && newValue.trim().length() != 0) {
			summaryVal = newValue;
		} else {
			summaryVal = "default";
		}
		
		pref.setSummary(summaryVal);
	}
	
	/**
	 * logs each shared preferences lookup
	 */
	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		System.err.println("settings activity.getSharedPreferences");
		// Every lookup made through this activity, including those in onPreferenceChange and
		// onPause, passes through here and is then delegated unchanged.
		Log.d(getClass().toString(), String.format("getSharedPreferences(name=%s, mode=%d)", name, mode));
		System.out.println("context: "+getApplication().getPackageName());
		return super.getSharedPreferences(name, mode);
	}
	
	
	/**
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Placeholder version that is reported when the package lookup throws.
		String versionName = "undertermined";
		try
		{
			versionName = getApplication().getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		}
		catch (Throwable t)
		{
			Log.e("SettingsActivity", "Error retrieving packagemanager", t);
		}
		RhythmStatsGatherer.recordStat(0, Build.MODEL, Build.VERSION.RELEASE, versionName, getClass().toString());
	}
	
	/**
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		RhythmStatsGatherer.recordStat(0x29a, "0", null, null, getClass().toString());
		
		// Both stored URLs are read back here only to log them; neither file is changed.
		SharedPreferences prefs = getSharedPreferences(DiscoveryConstants.SHARED_PREF_NAME, MODE_PRIVATE);
		
		String baseURL = prefs.getString(BASE_SERVER_URL_KEY, null);		
		
		System.err.println("new base url: "+baseURL);
		
		prefs = getSharedPreferences("rnmdSDKPrefs", MODE_PRIVATE);
		
		String rhythmSdkBase = prefs.getString("rnmdAdServer", null);
		Log.d("SettingsActivity", "new rhythmSDK base url: "+rhythmSdkBase);
	}
}
