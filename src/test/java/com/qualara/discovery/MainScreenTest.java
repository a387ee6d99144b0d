/*
 * Checks the main activity's list features against the test content server: tabs, item details in
 * the partial frame, favorites as cached by ServerWrapper, and share intents. It also covers the
 * More tab's blog sections and fixed labels, search, back navigation and ad requests. Helpers find
 * a row by item name or label, scroll it on screen before clicking, and read the details name from
 * the top child of the partial frame. Most steps finish asynchronously, so each check polls with
 * waitFor. Tests that change favorites end with sync(), so removals reach the server before the
 * test ends.
 */
package com.qualara.discovery;

import static com.qualara.discovery.TestDiscoveryApp.contentServer;
import static com.qualara.discovery.TestDiscoveryApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualara.discovery.impl.ServerWrapper;
import com.qualara.sdk.display.AdEventAdapter;
import com.qualara.sdk.display.AdView;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import rhythm.android.epg.Element;
import rhythm.android.widget.ElementAdapter;

/** The main screen's jobs: tabs, details, favorites, sharing, the More tab, search, back and ads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestDiscoveryApp.class)
public class MainScreenTest {

	private static DiscoMainActivity start() throws Exception {
		DiscoMainActivity main = Robolectric.buildActivity(DiscoMainActivity.class).setup().get();
		// Waits for a list that has rows, not just an adapter.
		waitFor(() -> main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
		return main;
	}

	private static void choose(DiscoMainActivity main, int button) {
		DiscoMainActivityTest.pressMenu(main);
		// No idle here; callers poll for the result.
		main.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL).findViewById(button).performClick();
	}

	private static String header(DiscoMainActivity main) {
		return ((TextView) main.findViewById(R.id.header_txt)).getText().toString();
	}

	private static int find(ListAdapter a, String text) {
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Element rows match by name, and other rows such as labels by their string form.
			if (text.equals(o instanceof Element ? ((Element) o).getName() : String.valueOf(o))) {
				return i;
			}
		}
		return -1;
	}

	/** Waits until the list shows the row with this text (an item's name or a label); returns it on screen. */
	private static View row(DiscoMainActivity main, String text) throws Exception {
		ListView list = main.getListView();
		waitFor(() -> find(main.getListAdapter(), text) >= 0);
		int pos = find(main.getListAdapter(), text);
		// setSelection scrolls the list; the child index is pos minus the first visible position,
		// e.g. pos 12 with 9 first gives child 3.
		list.setSelection(pos);
		waitFor(() -> pos >= list.getFirstVisiblePosition() && pos <= list.getLastVisiblePosition());
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private static void click(DiscoMainActivity main, String text) throws Exception {
		View v = row(main, text);
		// The row's position is found again by text; the id passed is 0.
		main.getListView().performItemClick(v, find(main.getListAdapter(), text), 0);
	}

	private static void chevron(DiscoMainActivity main, String text) throws Exception {
		View v = row(main, text);
		// Clicks are dropped while clickCount is non-zero, so the chevron is pressed only once it
		// is 0.
		waitFor(() -> DiscoMainActivity.clickCount == 0);
		v.findViewById(R.id.chevron).performClick();
	}

	/** Long-presses a row and picks this entry of its context menu. */
	private static void contextMenu(DiscoMainActivity main, String text, int entry) throws Exception {
		// The context menu comes up as an AlertDialog; its entries are matched by label, so the
		// order of entries does not matter.
		assertTrue(main.getListView().showContextMenuForChild(row(main, text)));
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int i = find(items, main.getString(entry));
		assertTrue(main.getString(entry), i >= 0);
		shadowOf(menu).clickOnItem(i);
	}

	/** The name in the details view on top, or null. */
	private static String details(DiscoMainActivity main) {
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.secondary_content_partialframe);
		// The page on top is the frame's last child; the frame is hidden when no details show.
		View top = frame.getVisibility() == View.VISIBLE ? frame.getChildAt(frame.getChildCount() - 1) : null;
		TextView name = top == null ? null : (TextView) top.findViewById(R.id.linkdetail_name);
		return name == null ? null : name.getText().toString();
	}

	private static String toast() {
		// valueOf turns a missing toast into "null", so comparisons with equals do not throw.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Installs an app that takes text shares, so the app's share chooser lists it. */
	private static void addShareTarget(DiscoMainActivity main) throws Exception {
		// Registers an activity with an ACTION_SEND filter for text/plain, so the chooser lists
		// exactly this one target.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
	}

	/** Waits for the share chooser, picks the one target and returns what it was sent. */
	private static Intent shareChosen(DiscoMainActivity main) throws Exception {
		String title = main.getString(R.string.select_activity_to_share);
		// Waits until the latest dialog carries the chooser's title, then picks its first and only
		// entry.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
		return sent;
	}

	@Test
	public void showsTabListsTheShowsWithTheirNextAirTime() throws Exception {
		DiscoMainActivity main = start();
		choose(main, R.id.menu_shows);
		TextView next = (TextView) row(main, "Deep Sea Haul").findViewById(R.id.tagdescription);
		assertEquals("Shows", header(main));
		assertTrue(find(main.getListAdapter(), "Wild Builders") >= 0);
		// The expected text is "Next TV Time", then a short weekday, month, day and four-digit
		// year, then a PM time.
		assertTrue(next.getText().toString(), Pattern.matches("Next TV Time\n\\w+\\. \\w+\\. \\d+, \\d{4}\n\\d+:\\d\\dPM.*", next.getText()));
	}

	@Test
	public void itemDetailsOpenFromTheChevronTheContextMenuAndANewsClick() throws Exception {
		DiscoMainActivity main = start();
		chevron(main, "Crab Season Opens");
		waitFor(() -> "Crab Season Opens".equals(details(main)));
		assertEquals("Details", header(main));
		assertEquals("The fleet leaves harbour for the first haul of the year.", ((TextView) main.findViewById(R.id.linkdetail_detail)).getText().toString().trim());
		main.onBackPressed();
		// The context menu's view entry opens the same details page that the chevron does.
		contextMenu(main, "Storm Warning", R.string.view);
		waitFor(() -> "Storm Warning".equals(details(main)));
		main.onBackPressed();
		choose(main, R.id.menu_news);
		click(main, "New Season Announced");
		waitFor(() -> "New Season Announced".equals(details(main)));
	}

	private static void detailsButton(DiscoMainActivity main, int id) {
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.secondary_content_partialframe);
		frame.getChildAt(frame.getChildCount() - 1).findViewById(id).performClick();
	}

	/** Whether the app's favorites hold this item as the server lists it (fetched again a second after an add). */
	private static boolean isFavorite(String id) {
		Element favorites = ServerWrapper.getInstance().getCachedFavorites();
		// An item counts only as an entry named "content" with this id.
		return favorites != null && favorites.getElements().stream()
				.anyMatch(e -> id.equals(e.getId()) && "content".equals(e.getElementName()));
	}

	/** Runs the app a second on, so that favorites removed reach the server (synced a second later). */
	private static void sync() throws Exception {
		// Waits until 1100 ms of uptime have passed, just over the one-second sync delay.
		long end = SystemClock.uptimeMillis() + 1100;
		waitFor(() -> SystemClock.uptimeMillis() > end);
	}

	@Test
	public void favoritesAddedFromTheMenuAndTheDetailsAreListedAndRemovedThere() throws Exception {
		DiscoMainActivity main = start();
		choose(main, R.id.menu_news);
		contextMenu(main, "New Season Announced", R.string.add_fav);
		assertEquals(main.getString(R.string.added_to_favorites), toast());
		// 201 is the item's id in the server's data, as isFavorite matches it.
		waitFor(() -> isFavorite("201"));
		chevron(main, "Harbour at Dawn");
		waitFor(() -> "Harbour at Dawn".equals(details(main)));
		detailsButton(main, R.id.add_fav_btn);
		assertEquals(main.getString(R.string.added_to_favorites), toast());
		waitFor(() -> isFavorite("202"));
		main.onBackPressed();

		choose(main, R.id.menu_more);
		click(main, main.getString(R.string.favorites));
		row(main, "Harbour at Dawn");
		contextMenu(main, "New Season Announced", R.string.remove);
		assertEquals(main.getString(R.string.removed_from_favorites), toast());
		// Removing from the context menu drops the row from the Favorites list.
		waitFor(() -> find(main.getListAdapter(), "New Season Announced") < 0);
		chevron(main, "Harbour at Dawn");
		waitFor(() -> "Harbour at Dawn".equals(details(main)));
		// On a favorite's details the same button removes it; the details close and its row leaves
		// the list.
		detailsButton(main, R.id.add_fav_btn);
		waitFor(() -> details(main) == null && find(main.getListAdapter(), "Harbour at Dawn") < 0);
		assertEquals("Favorites", header(main));
		sync();
	}

	@Test
	public void shareFillsTheTemplatesOrSaysTheItemCannotBeShared() throws Exception {
		DiscoMainActivity main = start();
		addShareTarget(main);
		contextMenu(main, "Crab Season Opens", R.string.share);
		Intent sent = shareChosen(main);
		assertEquals("Watch \"Crab Season Opens\"", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// Subject and text come from the share templates filled with the item's name and its share
		// URL under the server's base URL.
		assertEquals("I thought you would like \"Crab Season Opens\": " + contentServer.getBaseUrl() + "share/101",
				sent.getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(main, "Storm Warning", R.string.share);
		// An item that cannot be shared gives a toast instead of the chooser.
		waitFor(() -> main.getString(R.string.cant_share_this).equals(toast()));
	}

	private static DiscoMainActivity more() throws Exception {
		DiscoMainActivity main = start();
		choose(main, R.id.menu_more);
		// Waits for the first blog section, so the More list is loaded.
		row(main, "Crew Blog");
		return main;
	}

	@Test
	public void moreTabListsTheBlogSectionsAndTheFixedLabels() throws Exception {
		DiscoMainActivity main = more();
		int[] labels = { R.string.most_viewed, R.string.schedule, R.string.quizzes, R.string.favorites,
				R.string.send_feedback, R.string.about, R.string.buy_full_eps, R.string.share_app };
		ListAdapter rows = main.getListAdapter();
		assertEquals("More", header(main));
		// Blog sections come first, at 0 and 1, and the fixed labels follow from position 2 in the
		// order of labels.
		assertEquals(0, find(rows, "Crew Blog"));
		assertEquals(1, find(rows, "Behind the Scenes"));
		for (int i = 0; i < labels.length; i++) {
			// Passing a null convertView builds a fresh row for each label.
			View v = rows.getView(i + 2, null, main.getListView());
			assertEquals(main.getString(labels[i]), ((TextView) v.findViewById(R.id.channel_name)).getText().toString());
		}
	}

	@Test
	public void blogSectionListsItsItems() throws Exception {
		DiscoMainActivity main = more();
		click(main, "Crew Blog");
		row(main, "Life on Deck");
		assertEquals("Crew Blog", header(main));
	}

	@Test
	public void mostViewedListsTheItemsMostViewedFirst() throws Exception {
		DiscoMainActivity main = more();
		click(main, main.getString(R.string.most_viewed));
		row(main, "Last Season's Finale");
		// Rows are ordered with the most viewed first.
		assertEquals(0, find(main.getListAdapter(), "Last Season's Finale"));
		assertEquals(1, find(main.getListAdapter(), "Deep Sea Haul: Rough Water"));
		assertEquals(2, find(main.getListAdapter(), "Wild Builders: The Treehouse"));
		assertEquals("Most Viewed", header(main));
	}

	@Test
	public void aboutShowsTheAppVersion() throws Exception {
		DiscoMainActivity main = more();
		click(main, main.getString(R.string.about));
		waitFor(() -> main.findViewById(R.id.secondary_content_partialframe).getVisibility() == View.VISIBLE);
		assertEquals("Acme Network 1.0", ((TextView) main.findViewById(R.id.about_title)).getText().toString());
		assertEquals("About", header(main));
	}

	@Test
	public void buyFullEpisodesOpensTheStore() throws Exception {
		DiscoMainActivity main = more();
		click(main, main.getString(R.string.buy_full_eps));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link opens as an ACTION_VIEW intent on the configured URL.
		assertEquals("http://store.example", store.getDataString());
	}

	@Test
	public void shareAppSendsTheStoreLink() throws Exception {
		DiscoMainActivity main = more();
		addShareTarget(main);
		click(main, main.getString(R.string.share_app));
		Intent sent = shareChosen(main);
		assertEquals(main.getString(R.string.share_app_title), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is share_app_text, a space, then the store link with the app's package id.
		assertEquals(main.getString(R.string.share_app_text) + " https://market.android.com/details?id=com.qualara.discovery",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void searchWithoutResultsSaysSo() throws Exception {
		DiscoMainActivity main = start();
		choose(main, R.id.menu_search);
		// The search bar's start is awaited, then answered with a query that matches nothing.
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent bar = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(bar, Activity.RESULT_OK, new Intent().putExtra(SearchEntryActivity.SEARCH_QUERY_KEY, "walrus"));
		waitFor(() -> main.getString(R.string.no_search_results).equals(toast()));
		assertEquals(main.getString(R.string.search), header(main));
	}

	@Test
	public void backLeavesDetailsThenASubListOfMoreThenTheApp() throws Exception {
		DiscoMainActivity main = start();
		contextMenu(main, "Crab Season Opens", R.string.view);
		waitFor(() -> details(main) != null);
		main.onBackPressed();
		// Back closes the details and the header returns to the tab's name.
		assertEquals(null, details(main));
		assertEquals("Latest Videos", header(main));
		choose(main, R.id.menu_more);
		click(main, "Crew Blog");
		row(main, "Life on Deck");
		// Back from a blog section returns to More; the next back, with nothing stacked, finishes
		// the activity.
		main.onBackPressed();
		row(main, "Crew Blog");
		assertEquals("More", header(main));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void launchAndScreenChangeAdsAndTheBannerEndInNoAdAndTheAppGoesOn() throws Exception {
		DiscoMainActivity main = start();
		choose(main, R.id.menu_news);
		row(main, "New Season Announced");
		// the banner has no targeting
		for (String targeting : new String[] { "applaunch", "screenchange", "null" }) {
			// Each ad request is logged under the AdView tag with its targeting and the outcome.
			String request = "ad requested, targeting " + targeting + ": no ad";
			assertTrue(targeting, ShadowLog.getLogsForTag("AdView").stream().anyMatch(l -> request.equals(l.msg)));
		}
		// With no ad returned, neither ready flag is set and the interstitial stays hidden.
		assertFalse(AppLaunchAdController.adReady || AdCreator.adReady);
		assertEquals(View.GONE, AdCreator.interstitialAdView.getVisibility());
		// had the SDK an ad, it would be shown once: the next screen change finds the next ad not loaded
		Field listener = AdView.class.getDeclaredField("listener");
		// The private listener field is read by reflection so onAdReady can be called as if an ad
		// had loaded.
		listener.setAccessible(true);
		((AdEventAdapter<AdView>) listener.get(AdCreator.interstitialAdView)).onAdReady(AdCreator.interstitialAdView);
		choose(main, R.id.menu_shows);
		choose(main, R.id.menu_latest_videos);
		// Two screen changes after one ready ad give exactly one InterstitialAdView log entry.
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAdView").size());
	}

	/**
	 * Fault: after the Favorites list, details opened on another tab kept the favorites' remove
	 * action: its button removed and put the favorites list on that tab.
	 */
	@Test
	public void detailsOnAnotherTabAfterFavoritesAddTheItem() throws Exception {
		DiscoMainActivity main = more();
		// Opening Favorites first sets up the state that the details on another tab must not carry
		// over.
		click(main, main.getString(R.string.favorites));
		waitFor(() -> "Favorites".equals(header(main)));
		choose(main, R.id.menu_news);
		chevron(main, "New Season Announced");
		waitFor(() -> "New Season Announced".equals(details(main)));
		// On an item that is not a favorite, the details button adds it.
		detailsButton(main, R.id.add_fav_btn);
		assertEquals(main.getString(R.string.added_to_favorites), toast());
		waitFor(() -> isFavorite("201"));
		// Pressed again on the same page, the button now removes the item, so it tracks the item's
		// current state.
		detailsButton(main, R.id.add_fav_btn);
		assertEquals(main.getString(R.string.removed_from_favorites), toast());
		sync();
	}

	/**
	 * Fault: removing a favorite with its details button left the list's clicks on the old list,
	 * so a row opened the removed item that had been above it.
	 */
	@Test
	public void afterAFavoriteIsRemovedInItsDetailsARowOpensItsOwnItem() throws Exception {
		DiscoMainActivity main = start();
		choose(main, R.id.menu_news);
		contextMenu(main, "Harbour at Dawn", R.string.add_fav);
		waitFor(() -> isFavorite("202"));
		contextMenu(main, "New Season Announced", R.string.add_fav);
		waitFor(() -> isFavorite("201"));
		choose(main, R.id.menu_more);
		click(main, main.getString(R.string.favorites));
		chevron(main, "Harbour at Dawn");
		waitFor(() -> "Harbour at Dawn".equals(details(main)));
		detailsButton(main, R.id.add_fav_btn);
		// After the details button removes an item, the remaining rows must map to the new list.
		waitFor(() -> details(main) == null && find(main.getListAdapter(), "Harbour at Dawn") < 0);
		click(main, "New Season Announced");
		// Idling runs the click's opening of details before they are read.
		ShadowLooper.idleMainLooper();
		assertEquals("New Season Announced", details(main));
		main.onBackPressed();
		// Removes the other favorite, so the test leaves none behind.
		contextMenu(main, "New Season Announced", R.string.remove);
		sync();
	}

	/** Fault: a "$" in an item's name was read as a group reference when filled into the share templates. */
	@Test
	public void shareTakesANameWithADollarSign() throws Exception {
		DiscoMainActivity main = start();
		addShareTarget(main);
		// The element is built by hand, with a "$" in both its name and its share URL.
		Element link = new Element("link_item");
		link.getAttributes().put("name", "Win $5");
		link.getAttributes().put("share_url", "http://127.0.0.1/s?p=$1");
		// $title$ and $share_url$ are placeholders; the values must go in literally, so "$5" and
		// "$1" stay as typed.
		RhythmUtils.sendShareIntent(main, link, "Watch $title$", "$title$: $share_url$");
		Intent sent = shareChosen(main);
		assertEquals("Watch Win $5", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Win $5: http://127.0.0.1/s?p=$1", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Fault: an expired row on a recycled row view kept that row's chevron action: it opened the other item. */
	@Test
	public void expiredRowsChevronOpensNothing() throws Exception {
		DiscoMainActivity main = start();
		ListAdapter rows = main.getListAdapter();
		View v = rows.getView(find(rows, "Crab Season Opens"), null, main.getListView());
		// The view built for one row is recycled for another row, which is expected to open no
		// details from its chevron.
		v = rows.getView(find(rows, "Last Season's Finale"), v, main.getListView());
		waitFor(() -> DiscoMainActivity.clickCount == 0);
		v.findViewById(R.id.chevron).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(null, details(main));
	}

	/**
	 * Faults of the details' favorite button: a details page bound to another item after a
	 * favorite kept the remove action; the remove button was made clickable again off the UI thread.
	 */
	@Test
	public void detailsFavoriteButtonFitsTheItemAndIsEnabledAgainOnTheUiThread() throws Exception {
		DiscoMainActivity main = start();
		choose(main, R.id.menu_news);
		contextMenu(main, "Harbour at Dawn", R.string.add_fav);
		waitFor(() -> isFavorite("202"));
		ListAdapter rows = main.getListAdapter();
		DetailsAdapter.DetailsViewBuilder pages = new DetailsAdapter.DetailsViewBuilder(main,
				new Handler(Looper.getMainLooper()), ((ElementAdapter) rows).getElementWalker());
		View page = pages.buildView(find(rows, "Harbour at Dawn"), null, null, null);
		// A page built for a favorite is recycled for an item that is not one, so its button must
		// add rather than remove.
		page = pages.buildView(find(rows, "New Season Announced"), null, page, null);
		page.findViewById(R.id.add_fav_btn).performClick();
		assertEquals(main.getString(R.string.added_to_favorites), toast());
		waitFor(() -> isFavorite("201"));
		// The remove_favorite entry clears the favorite just added.
		contextMenu(main, "New Season Announced", R.string.remove_favorite);

		choose(main, R.id.menu_more);
		click(main, main.getString(R.string.favorites));
		chevron(main, "Harbour at Dawn");
		waitFor(() -> "Harbour at Dawn".equals(details(main)) && DiscoMainActivity.clickCount == 0);
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.secondary_content_partialframe);
		View button = frame.getChildAt(frame.getChildCount() - 1).findViewById(R.id.add_fav_btn);
		button.performClick();
		Thread.sleep(2000);
		// After a two-second sleep the button must still be unclickable; it must become clickable
		// again only while waitFor polls.
		assertFalse(button.isClickable());
		waitFor(button::isClickable);
		sync();
	}

	/** Fault: a label row of More long-pressed while a blog section loaded was cast to an item and threw. */
	@Test
	public void moreLabelLongPressedWhileABlogSectionLoadsHasNoMenu() throws Exception {
		DiscoMainActivity main = more();
		click(main, "Crew Blog");
		// While the blog section loads, a label row must give no context menu and must not throw,
		// and the section must still load after.
		assertFalse(main.getListView().showContextMenuForChild(row(main, main.getString(R.string.most_viewed))));
		row(main, "Life on Deck");
	}
}
