package com.qualara.discovery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs DiscoMainActivity in Robolectric against the content server stand-in (started by
 * TestDiscoveryApp on 127.0.0.1), until the first tab lists its items; then prints the texts on the
 * screen and writes a screenshot to target/screenshot.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestDiscoveryApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		DiscoMainActivity activity = Robolectric.buildActivity(DiscoMainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Waits for at least one item, so the printout and screenshot show a filled first tab.
		TestDiscoveryApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		View root = activity.getWindow().getDecorView();
		System.out.println("Content server: " + TestDiscoveryApp.contentServer.getBaseUrl());
		System.out.println("On the screen:");
		printTexts(root);
		// Drawing gives real pixels only because the class runs in native graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory; the target directory must
		// already exist, or the stream cannot be opened.
		File file = new File("target/screenshot.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View v) {
		// An invisible or gone view is skipped along with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
