/*
 * Shows a title-less screen with a text field that is filled from the launching intent's query
 * extra, and hands the entered search term back to the caller as an activity result. The submit
 * button and the Enter key both go through sendResult, which ignores blank input and otherwise
 * returns RESULT_OK with the text under the same extra key before finishing. A new intent
 * delivered to a running instance refreshes the field. Resume and pause each record a usage stat.
 */
package com.qualara.discovery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.EditText;

import rhythm.android.stats.RhythmStatsGatherer;

public class SearchEntryActivity extends Activity implements OnClickListener, OnKeyListener {
	
	public static final int REQUEST_CODE_SEARCH_INPUT = 101;
	/**
	 * Resolves to "SearchEntryActivity_searchQuery"; the same key carries the prefilled query in
	 * and the result out.
	 */
	public static final String SEARCH_QUERY_KEY = SearchEntryActivity.class.getSimpleName() + "_searchQuery";
	
	private EditText input;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds content, so this call
		// must stay ahead of it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = View.inflate(this, R.layout.search_box, null);
        v.setBackgroundResource(R.color.dialog_background);
        setContentView(v);

		// arrange to receive Click events from the submit button
        findViewById(R.id.search_btn).setOnClickListener(this);
        
		input = (EditText) findViewById(R.id.search_input);
		
		String query = getIntent().getStringExtra(SEARCH_QUERY_KEY);
		input.setText(query);
		input.setOnKeyListener(this);
		
	}

	
	
	
	/**
	 * methods implements OnClickListener
	 * 
	 * return the search term to the calling activity
	 */
	@Override
	public void onClick(View arg0) {
		sendResult();
	}

	
	
	private void sendResult() {
		
		String result = input.getText().toString().trim();
		
		// The blank check uses the trimmed text, so "   " returns with no result and the screen
		// stays open. The extra below carries the untrimmed text, so " cats " comes back with its
		// spaces.
		if (result.length() == 0) {
			return;
		}
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra(SEARCH_QUERY_KEY, input.getText().toString());
		
		setResult(Activity.RESULT_OK, resultIntent);
		finish();	// destroys this dialog

    }
	
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		String query = intent.getStringExtra(SEARCH_QUERY_KEY);
		input.setText(query);
	}
	
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		// Only the key-down half of Enter submits, so one press sends once. Returning true
		// consumes the key so the field gets no newline, while false lets every other key edit
		// normally.
		if (event.getAction() == KeyEvent.ACTION_DOWN &&
				keyCode == KeyEvent.KEYCODE_ENTER) {
			sendResult();
			return true;
		}
		return false;
	}




	/**
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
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
	}
}
