/*
 * Covers screens the main activity starts for a result: debug settings that store the server URL,
 * the feedback form that posts to the test content server, and the search bar whose query the main
 * list then shows. Helpers start the main activity, press a panel button or click a More row, and
 * take the recorded start from the activity's shadow. The test then builds the started activity
 * itself with that intent. Static checks cover the e-mail validator and the base URL formatting.
 */
package com.qualara.discovery;

import static com.qualara.discovery.TestDiscoveryApp.contentServer;
import static com.qualara.discovery.TestDiscoveryApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import rhythm.android.epg.Element;

/** The entry screens: server URL settings, send feedback and the search bar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestDiscoveryApp.class)
public class EntryScreensTest {

	/** Starts the main screen and presses a button of its menu panel once the tabs are loaded. */
	private static DiscoMainActivity startAndChoose(int button) throws Exception {
		// Waiting for the first tab's adapter keeps the Menu press from landing before the screen
		// has loaded.
		DiscoMainActivity main = Robolectric.buildActivity(DiscoMainActivity.class).setup().get();
		waitFor(() -> main.getListAdapter() != null);
		DiscoMainActivityTest.pressMenu(main);
		main.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL).findViewById(button).performClick();
		// Lets the button's action run on the main thread before the caller looks for what it
		// started.
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Clicks the More tab's row with this label; returns the activity it starts. */
	private static IntentForResult clickMoreRow(int label) throws Exception {
		DiscoMainActivity main = startAndChoose(R.id.menu_more);
		String text = main.getString(label);
		// A one-element array lets the lambda record the row, since lambdas capture only
		// effectively final locals; it stays -1 until a row's text matches.
		int[] row = { -1 };
		waitFor(() -> {
			ListAdapter a = main.getListAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				if (text.equals(String.valueOf(a.getItem(i)))) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		});
		// The item is clicked by position with a null view, and its id is given the same value as
		// the position.
		main.getListView().performItemClick(null, row[0], row[0]);
		// Takes the next start recorded by the shadow, or null if the click started nothing.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void debugSettingsChangeTheServerUrl() throws Exception {
		// as in a debug build (set again from the build's flags when the next test's app starts)
		DiscoveryApp.DEBUG_BUILD = true;
		// The debug row must start its screen with request code 3001, checked next.
		IntentForResult started = clickMoreRow(R.string.debug);
		assertEquals(3001, started.requestCode);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		// Clicking the first row opens a preference dialog; the lines below take it to be the
		// server URL preference's.
		settings.getListView().performItemClick(null, 0, 0);
		EditTextPreference pref = (EditTextPreference) settings.findPreference(SettingsActivity.BASE_SERVER_URL_KEY);
		String typed = contentServer.getBaseUrl().replace("http://", "").replace("/", "");
		pref.getEditText().setText(typed);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The typed text is stored as is under "baseurl" in the "discoPrefs" file, while
		// getBaseServerUri returns it formatted again.
		SharedPreferences prefs = settings.getSharedPreferences("discoPrefs", Activity.MODE_PRIVATE);
		assertEquals(typed, prefs.getString("baseurl", null));
		assertEquals(contentServer.getBaseUrl(), DiscoveryUtilities.getBaseServerUri(settings));
		assertEquals(typed, pref.getSummary());
		// Saving must set RESULT_OK so the main screen gets a result for request 3001.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		IntentForResult started = clickMoreRow(R.string.send_feedback);
		SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class, started.intent).setup().get();
		// A message of spaces only counts as empty and is refused with a toast.
		type(feedback, R.id.send_feedback_input_msg, "  ");
		click(feedback, R.id.send_feedback_btn);
		assertEquals(feedback.getString(R.string.feedback_empty_text_alert), ShadowToast.getTextOfLatestToast());
		// nanoTime makes the text unique, so waitForFeedback finds this test's message among
		// others posted to the shared server.
		String text = "Great show " + System.nanoTime();
		type(feedback, R.id.send_feedback_input_msg, text);
		// A domain without a dot is refused, and the form stays open.
		type(feedback, R.id.send_feedback_input_email, "fan@example");
		click(feedback, R.id.send_feedback_btn);
		assertEquals(feedback.getString(R.string.send_tip_invalid_email), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		type(feedback, R.id.send_feedback_input_email, "fan@example.com");
		click(feedback, R.id.send_feedback_btn);
		// A valid send finishes with RESULT_OK; the post reaches the server asynchronously, so it
		// is awaited.
		assertTrue(feedback.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
		Map<String, String> sent = waitForFeedback(text);
		assertEquals("fan@example.com", sent.get("email"));
		assertTrue(sent.get("mimeType").startsWith("text/plain"));
	}

	/**
	 * Polls the server's received feedback until an entry with this text arrives, then returns its
	 * fields; get() cannot fail after the wait.
	 */
	private static Map<String, String> waitForFeedback(String text) throws Exception {
		waitFor(() -> contentServer.getFeedback().stream().anyMatch(f -> text.equals(f.get("text"))));
		return contentServer.getFeedback().stream().filter(f -> text.equals(f.get("text"))).findFirst().get();
	}

	@Test
	public void searchBarReturnsTheQuery() throws Exception {
		// The panel's search button starts the search bar for a result straight away.
		DiscoMainActivity main = startAndChoose(R.id.menu_search);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SearchEntryActivity.REQUEST_CODE_SEARCH_INPUT, started.requestCode);
		SearchEntryActivity search = Robolectric.buildActivity(SearchEntryActivity.class, started.intent).setup().get();
		// A single space counts as no query, so the activity must not finish.
		type(search, R.id.search_input, " ");
		click(search, R.id.search_btn);
		assertFalse(search.isFinishing());
		type(search, R.id.search_input, "storm");
		click(search, R.id.search_btn);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Intent data = shadowOf(search).getResultIntent();
		assertEquals("storm", data.getStringExtra(SearchEntryActivity.SEARCH_QUERY_KEY));

		// Handing the result back runs the main screen's search, whose first row for "storm" is
		// expected to be "Storm Warning".
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
		waitFor(() -> main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
		assertEquals("Storm Warning", ((Element) main.getListAdapter().getItem(0)).getName());
	}

	/**
	 * Faults of the e-mail check: valid addresses (a plus sign, a top-level domain of over four
	 * letters) were refused, and the address was checked trimmed but sent with its spaces.
	 */
	@Test
	public void feedbackEmailCheckTakesValidAddressesAndSendsTheCheckedOne() throws Exception {
		// A plus sign in the local part and a long top-level domain must both pass.
		assertTrue(SendFeedbackActivity.isEmailValid("fan+tv@example.com"));
		assertTrue(SendFeedbackActivity.isEmailValid("fan@example.museum"));
		SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class).setup().get();
		String text = "Spaces around the address " + System.nanoTime();
		type(feedback, R.id.send_feedback_input_msg, text);
		// Spaces around the address must be trimmed in what is sent.
		type(feedback, R.id.send_feedback_input_email, " fan@example.com ");
		click(feedback, R.id.send_feedback_btn);
		assertEquals("fan@example.com", waitForFeedback(text).get("email"));
	}

	/** Fault of the server URL format: spaces around the entry stayed inside the URL. */
	@Test
	public void serverUrlEntryIsTrimmed() {
		assertEquals("http://127.0.0.1:8080/", DiscoveryUtilities.formatBaseUri(" 127.0.0.1:8080 "));
	}

	/** Fault of the server URL format: http:// was put in front of an https:// server URL. */
	@Test
	public void httpsServerUrlKeepsItsScheme() throws Exception {
		DiscoveryApp app = (DiscoveryApp) RuntimeEnvironment.getApplication();
		// commit() writes at once, so getProperties reads the new value; the https scheme must
		// stay and a trailing "/" be added.
		app.getSharedPreferences("discoPrefs", Activity.MODE_PRIVATE).edit()
				.putString(SettingsActivity.BASE_SERVER_URL_KEY, "https://127.0.0.1:8443").commit();
		assertEquals("https://127.0.0.1:8443/", app.getProperties().getProperty("base-uri"));
	}
}
