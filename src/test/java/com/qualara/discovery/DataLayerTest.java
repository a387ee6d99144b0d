/*
 * Runs the app's data loaders end to end against contentServer under Robolectric. The loaders
 * report through handler, which copies each Message into messages; codes() turns that list into
 * what codes, and the tests use waitFor on conditions over it. Each test starts a loader, waits
 * for its ready code or state, and then checks parsed values, stored preferences, cached images or
 * database rows.
 */
package com.qualara.discovery;

import static com.qualara.discovery.TestDiscoveryApp.contentServer;
import static com.qualara.discovery.TestDiscoveryApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qualara.discovery.cache.ImageCache;
import com.qualara.discovery.epg.ContentElementWalker;
import com.qualara.discovery.impl.ServerWrapper;
import com.qualara.discovery.mycelebs.MyCelebsDbHelper;
import com.qualara.discovery.mycelebs.MyCelebsDbHelper.MyCeleb;
import com.qualara.discovery.quizzes.Quiz;
import com.qualara.discovery.quizzes.QuizzesHolder;
import com.qualara.discovery.schedules.SchedulesHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rhythm.android.epg.Element;

/** The data jobs (start-up, guide, upgrade, schedule, quizzes, favorites, images, celebs) against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestDiscoveryApp.class)
public class DataLayerTest {
	private DiscoveryApp app;
	/**
	 * The list is copy-on-write, so codes() can iterate over it while the handler adds messages.
	 */
	private final List<Message> messages = new CopyOnWriteArrayList<Message>();
	private Handler handler;

	@Before
	public void setUp() {
		app = (DiscoveryApp) RuntimeEnvironment.getApplication();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The Looper recycles a message after dispatch, so a copy is kept to preserve its
				// what and obj.
				messages.add(Message.obtain(msg));
			}
		};
	}

	private List<Integer> codes() {
		List<Integer> codes = new ArrayList<Integer>();
		for (Message m : messages) {
			codes.add(m.what);
		}
		return codes;
	}

	@Test
	public void appStartsAndLoadsTheGuide() throws Exception {
		assertEquals("20", app.getProperties().getProperty("http-timeout"));
		assertEquals(contentServer.getBaseUrl(), app.getProperties().getProperty("base-uri"));
		assertNotNull(ImageCache.getInstance());
		app.getServer().requestSection(handler);
		waitFor(() -> codes().contains(1));
		// The exact list requires the guide request to send just these two codes, 6 before 1, in
		// that order.
		assertEquals(Arrays.asList(6, 1), codes());
		// Message 1 carries the parsed guide; its second child must be the same object the server
		// returns as its index.
		Element epg = (Element) messages.get(1).obj;
		assertEquals("interstitial", epg.getElements().get(0).getElements().get(0).getStringAttribute("type"));
		assertSame(app.getServer().getEpgIndex(), epg.getElements().get(1));
		// After the load, the alias "news" resolves to id "10".
		assertEquals("10", app.getServer().getIdForAlias("news"));
	}

	@Test
	public void storesTheUpgradeTheGuideOffers() throws Exception {
		app.getServer().requestSection(handler);
		waitFor(() -> codes().contains(1));
		// The upgrade text and the forced flag are stored under keys ending in "1.0"; only the
		// presence of the forced key is checked, not its value.
		SharedPreferences prefs = app.getSharedPreferences(DiscoveryConstants.SHARED_PREF_NAME, 0);
		assertEquals("Version 2.0 brings new shows.", prefs.getString(DiscoveryConstants.PREF_UPGRADE_DESCRIPTION_PREFIX + "1.0", null));
		assertTrue(prefs.contains(DiscoveryConstants.PREF_UPGRADE_FORCED_PREFIX + "1.0"));
	}

	@Test
	public void loadsTheScheduleAndKeepsItWhenNotModified() throws Exception {
		// A new holder has no days yet; getSchedule reports MSG_SCHEDULES_READY through handler.
		SchedulesHolder schedules = new SchedulesHolder(app);
		schedules.getSchedule(handler);
		waitFor(() -> codes().contains(SchedulesHolder.MSG_SCHEDULES_READY));
		assertEquals(4, schedules.getAllDays().size());
		SchedulesHolder.Day first = schedules.getAllDays().get(0);
		assertEquals("Rough Water", first.getEpisode(0).getEpisodeTitle());
		// Two shows at 21:00 on Thursday: both are kept, each in its own file once the holder has written them out.
		SchedulesHolder.Day thursday = schedules.getAllDays().get(3);
		assertEquals(3, thursday.getNumEpisodes());
		Field written = SchedulesHolder.Episode.class.getDeclaredField("isSerialized");
		written.setAccessible(true);
		// Polls every 20 ms, up to 500 times (about 10 s), until the third Thursday episode is
		// marked as written.
		for (int i = 0; !written.getBoolean(thursday.getEpisode(2)); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
		}
		assertEquals("Ice on the Rails", thursday.getEpisode(0).getEpisodeTitle());
		assertEquals("The Boathouse", thursday.getEpisode(1).getEpisodeTitle());
		// Once the schedule is over an hour old it is asked for again with its last-modified: a 304 keeps the days.
		Field loadTime = SchedulesHolder.class.getDeclaredField("lLastLoadTime");
		loadTime.setAccessible(true);
		// Zeroing the private load time through reflection makes the next getSchedule treat the
		// schedule as stale.
		loadTime.setLong(schedules, 0);
		messages.clear();
		schedules.getSchedule(handler);
		waitFor(() -> codes().contains(SchedulesHolder.MSG_SCHEDULES_READY));
		// The refetch reports a long load before anything else.
		assertEquals(SchedulesHolder.MSG_SCHEDULE_LONG_LOAD_STARTS, (int) codes().get(0));
		assertSame(first, schedules.getAllDays().get(0));
		// The index saved then still lists every episode, so a fresh start reads it back.
		SchedulesHolder restarted = new SchedulesHolder(app);
		messages.clear();
		restarted.getSchedule(handler);
		waitFor(() -> codes().contains(SchedulesHolder.MSG_SCHEDULES_READY));
		assertEquals(4, restarted.getAllDays().size());
		assertEquals(3, restarted.getAllDays().get(3).getNumEpisodes());
	}

	@Test
	public void loadsTheQuizzes() throws Exception {
		QuizzesHolder quizzes = new QuizzesHolder(app);
		quizzes.getQuizzes(handler);
		waitFor(() -> codes().contains(QuizzesHolder.MSG_QUIZZES_READY));
		// The quiz without a tag is filed under "", which sorts first.
		assertEquals(3, quizzes.getNumCategories());
		assertEquals("Network Trivia", quizzes.getCategory(0).getQuiz(0).getName());
		assertEquals("Deep Sea Haul", quizzes.getCategory(1).getTag());
		Quiz quiz = quizzes.getQuizById("7001");
		assertEquals(2, quiz.getNumQuestions());
		assertEquals("King crab", quiz.getQuestion(0).getChoice(0).getChoiceText());
		// A load that succeeds sends no error after it.
		shadowOf(Looper.getMainLooper()).idle();
		// Idling the main looper runs every pending message, so a late error would show up in this
		// exact list.
		assertEquals(Arrays.asList(QuizzesHolder.MSG_QUIZ_LONG_LOAD_STARTS, QuizzesHolder.MSG_QUIZZES_READY), codes());
	}

	@Test
	public void addsAndRemovesAFavorite() throws Exception {
		// The wrapper's cached favorites are filled only after prefetchData, so the test waits for
		// them.
		final ServerWrapper favorites = new ServerWrapper(app.getServer());
		favorites.prefetchData();
		waitFor(() -> favorites.getCachedFavorites() != null);
		// blockingGetSection returns section "1" directly; its first item's first child is added,
		// and the next wait expects id "101" to appear in the cache.
		favorites.addToFavorites(app.getServer().blockingGetSection("1").getElements().get(0).getElements().get(0));
		waitFor(() -> find(favorites.getCachedFavorites(), "101") != null);
		favorites.removeFromFavorites(find(favorites.getCachedFavorites(), "101"));
		final String user = app.getProperties().getProperty("user");
		// Removal is checked on the server's playlist for the configured user, not on the local
		// cache.
		waitFor(() -> !contentServer.getPlaylist(user).contains("101"));
	}

	/**
	 * Searches the content elements of list at any depth and returns null when none has the id.
	 */
	private static Element find(Element list, String id) {
		ContentElementWalker walker = new ContentElementWalker(list);
		while (walker.hasNext()) {
			Element e = walker.next();
			if (id.equals(e.getId())) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void fetchesAndCachesAThumbnail() throws Exception {
		String url = contentServer.getBaseUrl() + "images/red.png";
		final CountDownLatch loaded = new CountDownLatch(1);
		ImageCache.getInstance().loadImage(url, new ImageCache.ImageCacheCallback() {
			public void imageLoadCompleted(String u, Bitmap image) {
				loaded.countDown();
			}
			public void imageLoadFailed(String u, int errorCode) {
			}
			public void imageLoadCancelled(String u) {
			}
			public void imageLoadStarted(String u) {
			}
		}, 100, 100);
		// Fails if no completion arrives within 10 s; failure and cancel callbacks do nothing, so
		// they also end as a timeout.
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
		// getBitmap reads the memory cache; the bound of 100 does not enlarge the image, which
		// stays 64 wide.
		assertEquals(64, ImageCache.getInstance().getBitmap(url, 100, 100).getWidth());
	}

	@Test
	public void savesListsAndRemovesACeleb() {
		MyCelebsDbHelper db = new MyCelebsDbHelper(app);
		MyCeleb celeb = new MyCeleb("Ada Reyes", "ada reyes");
		// The same MyCeleb object is used to insert and to remove, and remove must report true.
		db.insert(celeb);
		assertEquals("ada reyes", db.loadCelebsFromDb().iterator().next().getQuery());
		assertTrue(db.remove(celeb));
		assertTrue(db.loadCelebsFromDb().isEmpty());
	}
}
