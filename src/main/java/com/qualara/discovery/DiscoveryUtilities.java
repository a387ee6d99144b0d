package com.qualara.discovery;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.StringTokenizer;

/**
 * Utility functions specific to Discovery
 */
public class DiscoveryUtilities {

	/**
	 * Reads the configured server base URL from the preferences, falling back to the default server.
	 * @param ctx context used to read the preferences
	 * @return the formatted base URI
	 */
	public static String getBaseServerUri(Context ctx) {
		// Both readers must use the "discoPrefs" file, since SettingsActivity stores the
		// preference under that name.
		SharedPreferences prefs = ctx.getSharedPreferences(DiscoveryConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
		String baseURL = prefs.getString(SettingsActivity.BASE_SERVER_URL_KEY, null);
		if(baseURL == null || baseURL.trim().equals("")) {
			// this is the standard value
			baseURL = "http://content.server.example/";
		}

		return DiscoveryUtilities.formatBaseUri(baseURL);
	}

	/**
	 * Takes a URI for the server, cleans it up to make it consistent with format that apis are expecting
	 * (right now, that means it needs to have http:// or https:// at front and needs to end with / )
	 * @param uri to format. If null or empty will just return the null object. Will do nothing if it already seems ok.
	 * @return the formatted URI, or null
	 */
	public static String formatBaseUri(String uri) {
		String ret = null;

		// Returns null for null, empty or whitespace-only input.
		if(uri != null && !uri.trim().equals("")) {
			ret = uri.trim();
			if(!ret.startsWith("http://") && !ret.startsWith("https://")) {
				ret = "http://" + ret;
			}
			if(!ret.endsWith("/")) {
				ret += "/";
			}
		}
		return ret;
	}

	/**
	 * Takes an RFC 1123 Date (as returned from server) and parses it into a publication date accepted internally
	 * by Discovery, which will be shown on the UI as "Posted: xxxx"
	 * @param pubDate
	 * @return the date as "Month day, year", or an empty string
	 */
	public static String parsePubDateFromRFC1123(String pubDate) {
		String ret = "";

		if (pubDate != null && !pubDate.trim().equals("")) {
			// Expects "Day, dd Mon yyyy ...": for "Tue, 05 Mar 2013 10:00:00 GMT" the result is
			// "Mar 5, 2013".
			StringTokenizer strTok = new StringTokenizer(pubDate, " ");
			// skip the day of the week
			strTok.nextToken();
			String strDay = strTok.nextToken();
			String strMonth = strTok.nextToken();
			String strYear = strTok.nextToken();

			int iDay = Integer.parseInt(strDay);
			int iYear = Integer.parseInt(strYear);

			ret = strMonth + " " + iDay + ", " + iYear;
		}
		return ret;
	}
}
