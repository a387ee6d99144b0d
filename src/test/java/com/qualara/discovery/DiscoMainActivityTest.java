package com.qualara.discovery;

import static com.qualara.discovery.TestDiscoveryApp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The main screen against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestDiscoveryApp.class)
public class DiscoMainActivityTest {

	/** J8: the Menu key shows the panel each time; a button shows its tab, and the panel comes back after a close without a choice. */
	@Test
	public void startsAndShowsTheFourTabs() throws Exception {
		final DiscoMainActivity activity = Robolectric.buildActivity(DiscoMainActivity.class).setup().get();
		final TextView header = (TextView) activity.findViewById(R.id.header_txt);
		View menu = activity.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL);
		int[] buttons = { R.id.menu_shows, R.id.menu_news, R.id.menu_more, R.id.menu_latest_videos };
		int[] names = { R.string.tab_shows_label, R.string.tab_news_label, R.string.tab_more_label, R.string.tab_latest_videos_label };
		for (int i = 0; i < buttons.length; i++) {
			pressMenu(activity);
			assertTrue("menu before " + i, menu.isAttachedToWindow());
			menu.findViewById(buttons[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(menu.isAttachedToWindow());
			final String name = activity.getString(names[i]);
			waitFor(() -> name.equals(header.getText().toString()) && activity.getListAdapter() != null);
			assertTrue(name, activity.getListAdapter().getCount() > 0);
		}
		pressMenu(activity);
		pressMenu(activity);
		assertFalse(menu.isAttachedToWindow());
		pressMenu(activity);
		assertTrue(menu.isAttachedToWindow());
		menu.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertFalse(menu.isAttachedToWindow());
		pressMenu(activity);
		assertTrue(menu.isAttachedToWindow());
	}

	static void pressMenu(android.app.Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper();
	}
}
