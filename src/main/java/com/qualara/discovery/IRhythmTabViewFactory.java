/*
 * Declares one operation: load tabs from a server, optionally forcing a refresh.
 */
package com.qualara.discovery;

import android.os.Handler;

import rhythm.android.app.Server;

public interface IRhythmTabViewFactory {

	public void loadTabs(Server server, Handler h,boolean forceRefresh);
	
}
