/*
 * Application class that starts shared services and holds app-wide state. onCreate reads the
 * WebView user agent and builds the configuration Properties from a raw XML resource plus computed
 * values. It then hands those Properties to the image cache. The current link and section are kept
 * here so screens can share them. Background work goes through a static three-thread pool, and its
 * tasks are wrapped so that exceptions get logged.
 */
package com.qualara.discovery;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;
import android.webkit.WebView;

import com.qualara.discovery.cache.ImageCache;
import com.qualara.sdk.AdParameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import rhythm.android.app.RhythmApplication;
import rhythm.android.epg.EpgEntity;
import rhythm.android.util.HelperFunctions;

public class DiscoveryApp extends RhythmApplication {

    public static float THUMBNAIL_WIDTH;
    public static float THUMBNAIL_HEIGHT;

    public static final String UA_PREFIX = "Client-app_android";
    public static final String UA_PREFIX_SDK = "ClientSDK-app_android";

	private EpgEntity currentLink;
	private EpgEntity currentSection;

	
	private static String userAgent;

	public static boolean DEBUG_BUILD = false;

	/**
	 * Each task is wrapped in NoExceptions, so a task that throws is logged instead of reaching
	 * the worker thread's uncaught-exception handler.
	 */
	public static void post(Runnable r) {
		pool.execute(new NoExceptions(r));
	}

	private static final String LOGCLASS = DiscoveryApp.class.getSimpleName();
	/**
	 * Threads are named uiPool-0, uiPool-1 and so on, and run at minimum priority.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(3, new ThreadFactory() {
		private int counter = 0;
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "uiPool-" + counter++);
			t.setPriority(Thread.MIN_PRIORITY);
			return t;
		}
	});
	
	public static int REQUEST_NEXT_PAGE =  Integer.MIN_VALUE;

	public EpgEntity getCurrentLink() {
		return currentLink;
	}

	public EpgEntity getCurrentSection() {
		return currentSection;
	}

	@Override
	public void onCreate() {
		// Must be set before getProperties() runs, because that method copies it into the
		// user-agent property.
		userAgent = new WebView(getApplicationContext()).getSettings().getUserAgentString();
		super.onCreate();
		try {
			ImageCache.init(this, getProperties());
		} catch (IOException ex) {
			Log.e(LOGCLASS, "Failed to initialize", ex);
			// A configuration failure stops startup rather than leaving the image cache
			// uninitialised.
			throw new RuntimeException("Failed to initialize", ex);
		}

		// getDimension returns pixel values that are already scaled for the screen density.
		THUMBNAIL_HEIGHT = getResources().getDimension(R.dimen.thumbnail_height);
		THUMBNAIL_WIDTH = getResources().getDimension(R.dimen.thumbnail_width);
    }

	@Override
	public void onTerminate() {
		super.onTerminate();
		ImageCache.getInstance().destroy();
		pool.shutdownNow();
	}

	public void setCurrentLink(EpgEntity link) {
		this.currentLink = link;
	}
	
	public void setCurrentSection(EpgEntity section) {
		this.currentSection = section;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Properties getProperties() throws IOException {
		InputStream in = getResources().openRawResource(R.raw.config);
		Properties props = new Properties();
		try {
			// Set before loadFromXML, so the XML can override this value. The values set after the
			// load override any that the XML supplies.
			props.setProperty("PROP_SHARED_FILE", DiscoveryConstants.SHARED_PREF_NAME);
			props.loadFromXML(in);
			props.setProperty("user", determineUserId(getApplicationContext()));
			props.setProperty("user-agent", userAgent);
			props.setProperty("X-rnmd-ua", addDeviceString(DiscoveryApp.UA_PREFIX));
			props.setProperty("X-rnmd-ua-video",
					addRhythmSDKString(DiscoveryApp.UA_PREFIX_SDK, AdParameters.getVersion()));
			String baseURL = DiscoveryUtilities.getBaseServerUri(this);
			System.err.println("setting base Uri to: " + baseURL);
			props.setProperty("base-uri", baseURL);
			
			try {
				ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
						PackageManager.GET_META_DATA);
				// Keeps its previous value if the package lookup fails.
				DEBUG_BUILD = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			} catch (PackageManager.NameNotFoundException e) {
				//ignore
			}
			if(DEBUG_BUILD){
			}
			props.setProperty("parsing-flags", getParsingFlags());
		}catch (IOException ex) {
			Log.e(LOGCLASS, "Could not read properties", ex);
			props = null;
		} finally {
			in.close();
		}
		return props;
	}
	
	private String getParsingFlags() {
		// Bits 1 and 2 together give 3, so the property is always "3".
		int flags = 0;
		flags |= 1;
		
		flags |= 2;
		
		return flags + "";
	}
	
	@Override
	public void destroy() {
		super.destroy();
		pool.shutdownNow();
		// The pool is null from here on, and the process is killed right after.
		pool = null;
		currentLink = null;
		currentSection = null;
		Process.killProcess(Process.myPid());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleUpgrade(String newVersion, String description, boolean forced) {
		String currVersion = HelperFunctions.getVersionName(this);
		// Stores the notice only when the server's version is newer. The keys use the current
		// version, so when running "1.2" the flag is saved under upgrade_forced1.2.
		if (HelperFunctions.compareVersions(currVersion, newVersion) < 0) {
			//newer version, store in prefs
			SharedPreferences prefs = getSharedPreferences(DiscoveryConstants.SHARED_PREF_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(DiscoveryConstants.PREF_UPGRADE_FORCED_PREFIX + currVersion, forced);
			editor.putString(DiscoveryConstants.PREF_UPGRADE_DESCRIPTION_PREFIX + currVersion, description);
			editor.commit();
		}
	}
	
	private static class NoExceptions implements Runnable {
		private final Runnable runnable;
		
		private NoExceptions(Runnable r) {
			this.runnable = r;
		}
		
		public void run() {
			try {
				runnable.run();
			} catch (Throwable e) {
				Log.e("THREADPOOL", "error in run", e);
			}
		}
	}
}
