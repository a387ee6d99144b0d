/*
 * Stand-in for the analytics client (com.omniture.android.AppMeasurement), written from the app's
 * calls: track() writes the fields it was given to the log.
 */
package com.omniture.android;

import android.app.Application;
import android.util.Log;

public class AppMeasurement {
    public String account;
    public String pageName;
    public String pageURL;
    public String currencyCode;
    public String trackingServer;
    public String events;
    public boolean debugTracking;

    public AppMeasurement(Application application) {
    }

    /**
     * This stub only logs the fields, while the real client sends them to trackingServer.
     */
    public void track() {
        Log.i("AppMeasurement", "track account=" + account + " pageName=" + pageName + " pageURL=" + pageURL
                + " currencyCode=" + currencyCode + " trackingServer=" + trackingServer + " events=" + events
                + " debugTracking=" + debugTracking);
    }
}
