/*
 * Walks the holder screens that the main activity pushes on its stack, driving them as a user
 * would. It uses panel buttons, list row clicks, taps, synthesized touch events and back key
 * presses. setUp gives each test a fresh activity with its first tab loaded. Every step polls with
 * waitFor for text on whichever frame top() finds visible, since content loads asynchronously.
 * Taps go through waitOutDebounce, which shares lastTap to space them past the app's tap debounce.
 * The touch helpers build MotionEvents with explicit times, so gesture handling sees taps, double
 * taps, drags and pinches.
 */
package com.qualara.discovery;

import static com.qualara.discovery.TestDiscoveryApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualara.discovery.impl.SchedulesMultiViewHolder;
import com.qualara.discovery.widget.PhotoGallery;
import com.qualara.discovery.widget.PhotoGalleryContainer;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import rhythm.android.epg.Element;
import rhythm.android.widget.Gallery;

/**
 * The screens DiscoMainActivity opens on its stack (schedule, quizzes, photo galleries, a show's
 * page and its videos), reached from the tabs and the menu panel, and left again with back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestDiscoveryApp.class)
public class HolderScreensTest {
	private DiscoMainActivity activity;
	private TextView header;
	/**
	 * Wall-clock time of the last tap sent; it starts at 0, so the first tap is not delayed.
	 */
	private long lastTap;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(DiscoMainActivity.class).setup().get();
		header = (TextView) activity.findViewById(R.id.header_txt);
		// Each test starts only once the first tab's list is set.
		waitFor(() -> activity.getListAdapter() != null);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scheduleShowsDaysEpisodesAndDetails() throws Exception {
		tab(R.id.menu_more, R.string.tab_more_label);
		clickRow("TV Schedule");
		assertHeader("TV Schedule");
		waitShown("Monday June 3, 2030");
		TextView time = (TextView) ((View) waitShown("The Treehouse").getParent()).findViewById(R.id.ep_time);
		// The episode time must fit on one line; the message shows the text if it wraps.
		assertEquals(time.getText().toString(), 1, time.getLineCount());
		// A gallery that hands Monday's button back for Thursday: selecting it shows Thursday.
		ViewGroup screens = (ViewGroup) top();
		// The schedule holder is kept as the tag of the last child of the top frame.
		SchedulesMultiViewHolder schedule = (SchedulesMultiViewHolder) screens.getChildAt(screens.getChildCount() - 1).getTag();
		Gallery days = (Gallery) screens.findViewById(R.id.gallery);
		// Position 3's view is built from position 0's recycled view, and then position 3 is
		// reported as selected.
		schedule.onItemSelected(days, days.getAdapter().getView(3, days.getAdapter().getView(0, null, days), days), 3, 0);
		waitShown("Thursday June 6, 2030");
		waitShown("The Boathouse");
		// A day button's text is the short weekday and the day of month on two lines.
		touchDay("Thu\n6");
		waitShown("Thursday June 6, 2030");
		clickRow("Ice on the Rails");
		assertHeader("Show Times");
		waitShown("Deep Sea Haul: Ice on the Rails");
		waitShown("Ice builds up on the boat.");
		// Back pops the Show Times page, and the schedule keeps the day it was on.
		back();
		assertHeader("TV Schedule");
		waitShown("Thursday June 6, 2030");
		back();
		assertHeader("More");
	}

	@Test
	public void quizAsksEachQuestionAndBackPopsOneAtATime() throws Exception {
		tab(R.id.menu_more, R.string.tab_more_label);
		clickRow("Quizzes");
		assertHeader("Quizzes");
		waitShown("Deep Sea Haul");
		clickRow("Wild Builders");
		clickRow("Wild Builders Trivia");
		assertHeader("Wild Builders Trivia");
		waitShown("Question 1 of 2");
		tap(choice("Two metres"));
		// A wrong choice shows INCORRECT with the correct answer, then the explanation.
		waitShown("INCORRECT.  You chose: Two metres.  The correct answer was: Ten metres");
		waitShown("It sat ten metres up an oak.");
		tap(shownWithId(R.id.btn_next));
		waitShown("Question 2 of 2");
		tap(choice("Lee Park"));
		waitShown("CORRECT.  You chose: Lee Park");
		waitShown("You answered 1 of 2 correctly!");
		// Done starts the quiz over at the first question.
		tap(shownWithId(R.id.btn_done));
		waitShown("Question 1 of 2");
		// Asked again, the second question's answer counts once.
		tap(shownWithId(R.id.btn_next));
		tap(choice("Lee Park"));
		waitShown("You answered 1 of 2 correctly!");
		// Back from the results returns to the first question under the same header: back pops
		// within the quiz one screen at a time.
		back();
		waitShown("Question 1 of 2");
		assertHeader("Wild Builders Trivia");
		back();
		waitShown("Wild Builders Trivia");
		assertHeader("Wild Builders");
		back();
		waitShown("Deep Sea Haul");
		assertHeader("Quizzes");
		back();
		assertHeader("More");
	}

	@Test
	public void photoViewerPagesAndZooms() throws Exception {
		menu(R.id.menu_photos);
		assertHeader("Photo Galleries");
		waitShown("Deep Sea Haul photos");
		clickRow("Wild Builders photos");
		waitShown("Wild Builders photos");
		waitShown("1 of 2");
		// The right and left buttons page through the gallery's photos, moving its counter.
		tap(shownWithId(R.id.channel_right_button));
		waitShown("2 of 2");
		tap(shownWithId(R.id.channel_left_button));
		waitShown("1 of 2");
		// The photo gallery is the first child of the first child of the top frame.
		PhotoGallery gallery = (PhotoGallery) ((ViewGroup) ((ViewGroup) top()).getChildAt(0)).getChildAt(0);
		final ImageView photo = (ImageView) gallery.getSelectedView().findViewById(R.id.photo_img);
		// The photo loads asynchronously, so its scale is read only once it has a drawable.
		waitFor(() -> photo.getDrawable() != null);
		float fitted = scaleOf(photo);
		doubleTap(gallery);
		// One double tap doubles the fitted scale, and a second brings it back.
		assertEquals(2 * fitted, scaleOf(photo), 0.01f);
		doubleTap(gallery);
		assertEquals(fitted, scaleOf(photo), 0.01f);
		View page = gallery.getSelectedView();
		int left = page.getLeft();
		long t = SystemClock.uptimeMillis();
		int y = gallery.getHeight() / 2;
		// A drag: down at x=200, then moves to 170, 140 and 110, 90 px left in all, so the page
		// must sit 90 px further left.
		for (int i = 0; i <= 3; i++) {
			touch(gallery, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 200 - 30 * i, y);
		}
		assertEquals("the page follows the finger", left - 90, page.getLeft());
		// The up event ends the drag; where the page settles afterwards is not checked.
		touch(gallery, t, MotionEvent.ACTION_UP, 110, y);
		back();
		assertHeader("Photo Galleries");
		waitShown("Deep Sea Haul photos");
		back();
		assertHeader("Latest Videos");
	}

	/** A gallery of something other than photos is empty, and a pinch or a double tap on it does nothing. */
	@Test
	public void emptyPhotoGalleryTakesPinchAndDoubleTap() throws Exception {
		PhotoGalleryContainer container = new PhotoGalleryContainer(activity);
		// A "div" element holds no photos, so the gallery has no pages.
		container.populate(new Element("div"), null);
		activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();
		PhotoGallery gallery = (PhotoGallery) container.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Finger 0 goes down at 60, and finger 1 at 260 as pointer index 1. Both spread out to 10
		// and 310, a pinch, then lift in turn.
		fingers(gallery, t, MotionEvent.ACTION_DOWN, 60);
		fingers(gallery, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260);
		fingers(gallery, t + 20, MotionEvent.ACTION_MOVE, 30, 290);
		fingers(gallery, t + 30, MotionEvent.ACTION_MOVE, 10, 310);
		fingers(gallery, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 310);
		fingers(gallery, t + 50, MotionEvent.ACTION_UP, 10);
		doubleTap(gallery);
		// The gestures must not throw, and the gallery still has no selected page.
		assertNull(gallery.getSelectedView());
	}

	@Test
	public void showPageFromTheChevron() throws Exception {
		tab(R.id.menu_shows, R.string.tab_shows_label);
		tap(row(waitShown("Deep Sea Haul")).findViewById(R.id.chevron));
		assertHeader("Deep Sea Haul");
		waitShown("Mon. Jun. 3, 2030\n9:00PM E/P(60mins)\nRough Water");
		// The teaser holds a quiz question; the quiz opened later must show it.
		TextView teaser = (TextView) row(waitShown("Take the Quiz")).findViewById(R.id.list_item_description);
		String question = teaser.getText().toString();
		tap(row(waitShown("About the Show")));
		waitShown("Crab boats work the cold northern sea.");
		back();
		tap(row(waitShown("Meet the Cast")));
		waitShown("Captain Ada Reyes");
		clickRow("Sam Okoro");
		waitShown("Deckhand in his first season.");
		back();
		waitShown("Captain Ada Reyes");
		back();
		tap(row(waitShown("Take the Quiz")));
		// Only the prefix is matched, since the quiz's question count is not fixed here.
		waitShown("Question 1 of");
		waitShown(question);
		back();
		waitShown("About the Show");
		back();
		assertHeader("Shows");
	}

	@Test
	public void showPageButtonsOpenItsScheduleAndVideos() throws Exception {
		tab(R.id.menu_shows, R.string.tab_shows_label);
		row(waitShown("Deep Sea Haul")).performLongClick();
		// The long press opens a dialog whose first entry opens the show's page.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		tap(waitShown("Show Times"));
		assertHeader("TV Schedule");
		waitShown("Rough Water");
		// A schedule opened from a show page lists only that show's episodes, so another show's
		// episode is absent.
		assertNull(find("The Treehouse"));
		touchDay("Wed\n5");
		waitShown(activity.getString(R.string.no_episodes_this_day));
		back();
		// The show page's TV Schedule button opens the full schedule, which includes other shows.
		tap(waitShown("TV Schedule"));
		waitShown("The Treehouse");
		back();
		assertHeader("Deep Sea Haul");
		tap(waitShown("Videos"));
		waitShown("Deep Sea Haul: Full Pots");
		back();
		waitShown("About the Show");
		back();
		assertHeader("Shows");
	}

	@Test
	public void showRowListsItsVideos() throws Exception {
		tab(R.id.menu_shows, R.string.tab_shows_label);
		// Clicking the row itself, unlike the chevron, lists the show's videos.
		clickRow("Wild Builders");
		assertHeader("Wild Builders");
		waitShown("Wild Builders: The Treehouse");
		back();
		assertHeader("Shows");
		waitShown("Deep Sea Haul");
	}

	private void menu(int id) {
		DiscoMainActivityTest.pressMenu(activity);
		// No idle here; callers wait on the header or on text.
		activity.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL).findViewById(id).performClick();
	}

	private void tab(int menuId, int nameId) throws InterruptedException {
		menu(menuId);
		final String name = activity.getString(nameId);
		waitFor(() -> name.equals(header.getText().toString()) && activity.getListAdapter() != null);
	}

	private void assertHeader(final String text) throws InterruptedException {
		// String.valueOf keeps a null header text from throwing.
		waitFor(() -> text.equals(String.valueOf(header.getText())));
	}

	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling runs the pop before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(View v) throws InterruptedException {
		waitOutDebounce();
		// performClick returns true only if a click listener ran, so the assertion also checks the
		// view is clickable.
		assertTrue(v.performClick());
	}

	/** The app drops taps while its shared count is set, and a screen's taps closer than 1 s. */
	private void waitOutDebounce() throws InterruptedException {
		// Waits until no click is being handled and more than 1000 ms have passed since the last
		// tap, then records this tap's time.
		waitFor(() -> DiscoMainActivity.clickCount == 0 && System.currentTimeMillis() - lastTap > 1000);
		lastTap = System.currentTimeMillis();
	}

	/** The list row or show page row holding v. */
	private static View row(View v) {
		// Climbs until the parent is an AdapterView or the show page's main layout, whichever
		// comes first.
		while (!(v.getParent() instanceof AdapterView) && ((View) v.getParent()).getId() != R.id.show_details_main_parent) {
			v = (View) v.getParent();
		}
		return v;
	}

	private void clickRow(String text) throws InterruptedException {
		View row = row(waitShown(text));
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		// The position comes from the row view rather than from a text index, since list children
		// are recycled.
		int position = list.getPositionForView(row);
		waitOutDebounce();
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private View choice(String text) throws InterruptedException {
		// The choice's selector sits beside its text in the same parent.
		return ((View) waitShown(text).getParent()).findViewById(R.id.choice_selection);
	}

	/** A finger's tap on a day button: the day gallery scrolls it to the middle and selects it. */
	private void touchDay(String text) throws InterruptedException {
		View day = waitShown(text);
		long t = SystemClock.uptimeMillis();
		// x is the centre of the day button in its parent's coordinates and y is half the button's
		// height; a 50 ms press reads as a tap.
		touch((View) day.getParent(), t, MotionEvent.ACTION_DOWN, day.getLeft() + day.getWidth() / 2, day.getHeight() / 2);
		touch((View) day.getParent(), t + 50, MotionEvent.ACTION_UP, day.getLeft() + day.getWidth() / 2, day.getHeight() / 2);
		// The scroll to the middle ends on the looper's clock, whatever the machine's load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void doubleTap(View gallery) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			// Two 50 ms taps 100 ms apart at the centre, then half a second of looper time for
			// work the gestures post.
			touch(gallery, t + 100 * i, MotionEvent.ACTION_DOWN, gallery.getWidth() / 2, gallery.getHeight() / 2);
			touch(gallery, t + 100 * i + 50, MotionEvent.ACTION_UP, gallery.getWidth() / 2, gallery.getHeight() / 2);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void touch(View v, long downTime, int action, float x, float y) {
		// The event and down times are equal, with no meta state; recycle returns the event to its
		// pool after dispatch.
		MotionEvent e = MotionEvent.obtain(downTime, downTime, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** One event of fingers at these x, all at half the view's height. */
	private static void fingers(View v, long time, int action, float... xs) {
		// Pointer i gets id i, so the ACTION_POINTER_INDEX_SHIFT value in a caller's action names
		// the same finger by index.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = v.getHeight() / 2f;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Builds the event from the arrays, with xs.length pointers, 1 for the x and y precision,
		// and 0 for meta state, buttons, device, edges, source and flags.
		MotionEvent e = MotionEvent.obtain(time, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static float scaleOf(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// MSCALE_X picks the horizontal scale out of the 3 by 3 matrix values.
		return values[Matrix.MSCALE_X];
	}

	private View shownWithId(int id) {
		return find(top(), v -> v.getId() == id);
	}

	private TextView waitShown(final String text) throws InterruptedException {
		// find runs once in the poll and again for the result; text matches when the view's text
		// contains it.
		waitFor(() -> find(text) != null);
		return find(text);
	}

	/** The shown text view holding text on the top screen (the full frame, the holders' frame or the tab's list). */
	private TextView find(String text) {
		return (TextView) find(top(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
	}

	private View top() {
		View full = activity.findViewById(R.id.secondary_content_fullframe);
		View partial = activity.findViewById(R.id.secondary_content_partialframe);
		// The full frame wins over the partial frame, and the partial frame over the tab's list.
		return full.getVisibility() == View.VISIBLE ? full : partial.getVisibility() == View.VISIBLE ? partial : activity.getListView();
	}

	private static View find(View v, Predicate<View> wanted) {
		// Depth-first from v, parents before children; isShown also checks ancestors, so nothing
		// under a hidden view matches.
		if (v.isShown() && wanted.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
