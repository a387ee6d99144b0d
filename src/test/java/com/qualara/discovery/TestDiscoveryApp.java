package com.qualara.discovery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import contentserver.ContentServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app for tests: starts the content server stand-in (once for the whole run, since the app's
 * statics such as ServerWrapper's instance outlive a test) and writes its URL into the baseurl
 * setting before DiscoveryApp starts and builds its Server.
 */
public class TestDiscoveryApp extends DiscoveryApp {
	public static ContentServer contentServer;

	@Override
	public void onCreate() {
		try {
			if (contentServer == null) {
				contentServer = new ContentServer();
				contentServer.start();
			}
			String url = contentServer.getBaseUrl();
			getSharedPreferences("discoPrefs", MODE_PRIVATE).edit().putString(SettingsActivity.BASE_SERVER_URL_KEY, url).commit();
		} catch (IOException e) {
			// If the server cannot start, creating the app fails.
			throw new RuntimeException(e);
		}
		super.onCreate();
	}

	/**
	 * Robolectric calls this after each test but keeps static state for the next ones, so
	 * DiscoveryApp.onTerminate, which shuts down its static pool for good, is not run here.
	 */
	@Override
	public void onTerminate() {
	}

	/** Runs the main looper, its clock 100 ms a step, until the condition holds (at most 1000 steps). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked first, so one that already holds runs no step. The 1000 steps
		// are 100 s of looper time and about 20 s of real time.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// idleFor only moves the looper's clock. The sleep gives the server's and pool's
			// threads real time to answer.
			Thread.sleep(20);
		}
	}
}
