/*
 * Two static text helpers: one adds a posted label to a formatted date, and the other cuts an HTML
 * page to the span running from the opening body tag up to the closing one.
 */
package com.qualara.discovery.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {
	public static String formatDate(Date date) {
		String result = null;
		if (date != null) {
			SimpleDateFormat dateformat = new SimpleDateFormat("MMM d, yyyy");
			result = "Posted: " + dateformat.format(date);
		}
		return result;
	}

	/**
	 * Returns the input unchanged when either body tag is missing; a null input throws inside the
	 * try and comes back as null.
	 */
	public static String parseBody(String html) {
		String result = null;
		try {
			int bodyStart = html.indexOf("<body>");
			if (bodyStart != -1) {// if body tag didn't found return the source
									// str
				int bodyEnd = html.indexOf("</body>");
				if (bodyEnd != -1) {
					result = html.substring(bodyStart, bodyEnd);
				}
			}
			if (result == null) {
				result = html;
			}
		} catch (Exception e) {
			result = html;
		}

		return result;
	}
}
