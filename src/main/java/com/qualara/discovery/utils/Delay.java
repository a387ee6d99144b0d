/*
 * Background task that sleeps for the given number of milliseconds, then resets the main
 * activity's click count to zero.
 */
package com.qualara.discovery.utils;

import android.os.AsyncTask;

import com.qualara.discovery.DiscoMainActivity;

public class Delay extends AsyncTask<Integer, String, String> {

	@Override
	protected String doInBackground(Integer... params) {
		try {
			Thread.sleep(params[0]);
			DiscoMainActivity.clickCount=0;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
}
