/*
 * Drives the main activity under Robolectric. Simulated Menu key presses open and close the
 * options panel, and its buttons switch tabs, each awaited through waitFor on the header text and
 * the list adapter. A second test lays the panel out with a left margin and checks its cell
 * widths. It then builds the two label-button widgets directly to check their text size and that a
 * label paints pixels. pressMenu is also used by the other test classes before they click a panel
 * button.
 */
package com.qualara.discovery;

import static com.qualara.discovery.TestDiscoveryApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualara.discovery.widget.ImgLabelButton;
import com.qualara.discovery.widget.LabeledImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The main screen against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestDiscoveryApp.class)
public class DiscoMainActivityTest {

	/** J8: the Menu key shows the panel each time; a button shows its tab, and the panel comes back after a close without a choice. */
	@Test
	public void startsAndShowsTheFourTabs() throws Exception {
		// setup() takes the activity through create, start and resume, so its window exists before
		// Menu is pressed.
		final DiscoMainActivity activity = Robolectric.buildActivity(DiscoMainActivity.class).setup().get();
		final TextView header = (TextView) activity.findViewById(R.id.header_txt);
		// The panel view is fetched once and reused, so isAttachedToWindow on this one view tells
		// whether the panel is showing at each step.
		View menu = activity.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL);
		// buttons and names are parallel arrays: the button at index i must bring up the tab
		// labelled names[i].
		int[] buttons = { R.id.menu_shows, R.id.menu_news, R.id.menu_more, R.id.menu_latest_videos };
		int[] names = { R.string.tab_shows_label, R.string.tab_news_label, R.string.tab_more_label, R.string.tab_latest_videos_label };
		for (int i = 0; i < buttons.length; i++) {
			pressMenu(activity);
			assertTrue("menu before " + i, menu.isAttachedToWindow());
			menu.findViewById(buttons[i]).performClick();
			// Runs the queued main-thread work so the panel's dismissal has happened before it is
			// checked.
			ShadowLooper.idleMainLooper();
			assertFalse(menu.isAttachedToWindow());
			final String name = activity.getString(names[i]);
			// Tabs load asynchronously; polling for both the header and the adapter keeps the
			// count check below from seeing a list not yet set.
			waitFor(() -> name.equals(header.getText().toString()) && activity.getListAdapter() != null);
			assertTrue(name, activity.getListAdapter().getCount() > 0);
		}
		// Two presses in a row: the first opens the panel and the second closes it, so it ends
		// detached.
		pressMenu(activity);
		pressMenu(activity);
		assertFalse(menu.isAttachedToWindow());
		pressMenu(activity);
		assertTrue(menu.isAttachedToWindow());
		// Back is sent down then up to the panel's own root view, closing it without a choice; the
		// presses after it prove Menu still reopens it.
		menu.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertFalse(menu.isAttachedToWindow());
		pressMenu(activity);
		assertTrue(menu.isAttachedToWindow());
	}

	/** The panel's cells split its own width when it sits off its parent's left edge; the buttons take a size in pixels, need no color and draw their label inside. */
	@Test
	@Config(qualifiers = "xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void menuPanelCellsAndLabelButtons() throws Exception {
		DiscoMainActivity activity = Robolectric.buildActivity(DiscoMainActivity.class).setup().get();
		ViewGroup menu = (ViewGroup) View.inflate(activity, R.layout.menu_panel, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The panel starts 90 px in from its parent, so its cells must be sized from the panel's
		// width, not the parent's.
		params.leftMargin = 90;
		activity.addContentView(menu, params);
		ShadowLooper.idleMainLooper();
		assertTrue(menu.getLeft() == 90 && menu.getWidth() > 0);
		// Three cells to a row: the first cell is the panel width divided by 3 with integer
		// division, e.g. 630 gives 210.
		assertEquals(menu.getWidth() / 3, menu.getChildAt(0).getWidth());
		// Child 5, the last of two rows of three, must end within the panel's width.
		assertTrue(menu.getChildAt(5).getRight() <= menu.getWidth());

		// Built without attributes, the constructor must not throw.
		new ImgLabelButton(activity);
		// The size is given as "20px"; under the xhdpi qualifier a dp or sp size would be scaled,
		// so exactly 20 shows it was taken in pixels.
		ImgLabelButton sized = new ImgLabelButton(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.fontSize, "20px").build());
		assertEquals(20f, ((TextView) sized.getChildAt(1)).getTextSize(), 0.01f);

		LabeledImageButton labeled = new LabeledImageButton(activity, "Go");
		// With no background, any non-zero pixel in the bitmap can only come from the label.
		labeled.setBackground(null);
		// Laid out 60 by 30; draw paints in the view's own coordinates, so the 60 by 30 bitmap
		// covers it whatever its top.
		labeled.layout(0, 100, 60, 130);
		Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
		labeled.draw(new Canvas(bitmap));
		int[] pixels = new int[60 * 30];
		bitmap.getPixels(pixels, 0, 60, 0, 0, 60, 30);
		int drawn = 0;
		// A new ARGB_8888 bitmap starts at 0 in every pixel, so each non-zero pixel was drawn;
		// NATIVE graphics mode makes the drawing real.
		for (int pixel : pixels) {
			drawn += pixel != 0 ? 1 : 0;
		}
		assertTrue("label pixels", drawn > 0);
	}

	/**
	 * Sends a Menu key down and up to the decor view, then idles the main looper so the panel has
	 * shown or hidden by the time this returns.
	 */
	static void pressMenu(android.app.Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper();
	}
}
