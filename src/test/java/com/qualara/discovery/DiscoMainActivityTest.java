package com.qualara.discovery;

import static com.qualara.discovery.TestDiscoveryApp.waitFor;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestDiscoveryApp.class)
public class DiscoMainActivityTest {

	@Test
	public void startsAndShowsTheFourTabs() throws Exception {
		final DiscoMainActivity activity = Robolectric.buildActivity(DiscoMainActivity.class).setup().get();
		final TextView header = (TextView) activity.findViewById(R.id.header_txt);
		View menu = activity.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL);
		int[] buttons = { R.id.menu_latest_videos, R.id.menu_shows, R.id.menu_news, R.id.menu_more };
		int[] names = { R.string.tab_latest_videos_label, R.string.tab_shows_label, R.string.tab_news_label, R.string.tab_more_label };
		for (int i = 0; i < buttons.length; i++) {
			activity.onMenuItemSelected(menu.findViewById(buttons[i]));
			final String name = activity.getString(names[i]);
			waitFor(() -> name.equals(header.getText().toString()) && activity.getListAdapter() != null);
			assertTrue(name, activity.getListAdapter().getCount() > 0);
		}
	}
}
