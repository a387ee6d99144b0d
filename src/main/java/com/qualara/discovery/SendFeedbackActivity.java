/*
 * Collects a feedback message and an optional e-mail address and, once they pass checks, hands
 * them to the application's server object for submission. sendResult shows a centered toast and
 * keeps the screen open when the message is blank, or when a non-empty e-mail fails isEmailValid.
 * Otherwise it submits, returns RESULT_OK and finishes. The window is flagged to blur what lies
 * behind it, and onPause finishes the activity, so leaving the screen discards it. Resume and
 * pause each record a usage stat.
 */
package com.qualara.discovery;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.RhythmToast;

public class SendFeedbackActivity extends Activity implements OnClickListener {

	private EditText input;
	private EditText emailInput;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		View v = View.inflate(this, R.layout.send_feedback, null);

		setContentView(v);

		// arrange to receive Click events from the submit button
		findViewById(R.id.send_feedback_btn).setOnClickListener(this);

		input = (EditText) findViewById(R.id.send_feedback_input_msg);
		emailInput = (EditText) findViewById(R.id.send_feedback_input_email);
	}

	@Override
	public void onClick(View arg0) {
		sendResult();
	}

	private void sendResult() {

		boolean emptyText = false;

		String result = input.getText().toString().trim();
		String emailText = emailInput.getText().toString().trim();

		emptyText = result.length() == 0;

		// This is computed even for an empty address, but it only matters in the branch that first
		// checks for a non-empty e-mail.
		boolean badEmail = !isEmailValid(emailText);

		// the email address is optional, but must be valid when given
		if (emptyText) {
			RhythmToast.makeCenteredText(this, R.string.feedback_empty_text_alert, Toast.LENGTH_SHORT).show();
		} else if (emailText != null && emailText.length() != 0 && badEmail) {
			RhythmToast.makeCenteredText(this, R.string.send_tip_invalid_email, Toast.LENGTH_SHORT).show();
		} else {
			DiscoveryApp app = (DiscoveryApp) getApplication();
			// Sends the untrimmed message and the e-mail as checked above.
			app.getServer().submitFeedback(emailText, input.getText().toString(), "text/plain", this, new Handler());

			setResult(Activity.RESULT_OK);
			finish(); // destroys this dialog
		}

	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		// Requires a top-level domain of at least two letters; matching ignores case.
		String expression = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

		// The pattern is compiled on every call; CASE_INSENSITIVE is what lets [A-Z] accept
		// lowercase endings such as "org".
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Placeholder version that is reported when the package lookup throws.
		String versionName = "undertermined";
		try {
			versionName = getApplication().getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (Throwable t) {
			Log.e("SettingsActivity", "Error retrieving packagemanager", t);
		}
		RhythmStatsGatherer.recordStat(0, Build.MODEL, Build.VERSION.RELEASE, versionName, getClass().toString());
	}

	/**
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause closes the screen whenever it leaves the foreground, so coming back
		// to the app does not show this form again.
		this.finish();
		RhythmStatsGatherer.recordStat(0x29a, "0", null, null, getClass().toString());
	}

}
