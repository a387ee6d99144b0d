package com.qualara.discovery;

import static com.qualara.discovery.TestDiscoveryApp.contentServer;
import static com.qualara.discovery.TestDiscoveryApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualara.discovery.epg.ContentElementWalker;
import com.qualara.discovery.impl.ServerWrapper;
import com.qualara.sdk.video.overlay.AdOverlayView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import rhythm.android.epg.Element;
import rhythm.android.widget.AdapterView;

/**
 * The video player, started from the main screen's Latest Videos list with the intent the main
 * screen makes, against the content server stand-in. The host gives ShadowMediaPlayer 10 s of
 * media for each stream URL and fires the SurfaceHolder callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestDiscoveryApp.class)
public class PlayerTest {
	private DiscoMainActivity main;
	private Intent playerIntent;
	private UpdatedMediaPlayerActivity player;
	private ShadowMediaPlayer media;

	@Before
	public void setUp() {
		// Each new MediaPlayer replaces the captured shadow, so media always refers to the newest
		// player.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> media = shadow);
		for (String id : new String[] { "1001", "1002", "1003", "3002" }) {
			// Each stream gets 10000 ms of media and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(stream(id), new MediaInfo(10000, 0));
		}
	}

	private static DataSource stream(String contentId) {
		return DataSource.toDataSource(contentServer.getBaseUrl() + "media/" + contentId + ".mp4");
	}

	/** Taps a row of the Latest Videos list (101, 102, 103) and starts the player on it. */
	private void startPlayer(int row) throws Exception {
		main = Robolectric.buildActivity(DiscoMainActivity.class).setup().get();
		final ListView list = main.getListView();
		waitFor(() -> list.getCount() > 2);
		list.performItemClick(null, row, row);
		// Runs the queued main-looper work so the started activity is recorded before it is read.
		idle(0);
		playerIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		player = Robolectric.buildActivity(UpdatedMediaPlayerActivity.class, playerIntent).setup().get();
		// The fake holder does not signal a surface by itself, so surfaceCreated is called on each
		// registered callback here.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	private void waitForPlaying(String contentId) throws Exception {
		// The data source is checked because media may still hold the previous clip's player until
		// the next one is created.
		waitFor(() -> media != null && stream(contentId).equals(media.getDataSource()) && media.getState() == State.STARTED);
	}

	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** Once the bumper is gone, a touch opens the controls and the clip browser. */
	private AdapterView<?> openClipBrowser() throws Exception {
		// Advances the main-looper clock by 3.5 s, long enough for the bumper to be gone in these
		// tests.
		idle(3500);
		long now = SystemClock.uptimeMillis();
		player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		final AdapterView<?> channels = (AdapterView<?>) player.findViewById(R.id.channels_gallery);
		waitFor(() -> channels.getCount() == 3 && player.findViewById(R.id.info_button).isShown());
		return channels;
	}

	/** Taps a channel in the clip browser; returns the row of its clips. */
	private View showChannel(AdapterView<?> channels, int channel) throws Exception {
		channels.performItemClick(null, channel, channel);
		final AdapterView<?> rows = (AdapterView<?>) player.findViewById(R.id.clips_gallery_list);
		waitFor(() -> rows.getSelectedItemPosition() == channel && rows.getSelectedView() != null);
		return rows.getSelectedView();
	}

	private static AdapterView<?> clips(View row) {
		return (AdapterView<?>) row.findViewById(R.id.clip_horizontal_gallery);
	}

	private static boolean isFavorite(String id) {
		ContentElementWalker walker = new ContentElementWalker(ServerWrapper.getInstance().getCachedFavorites());
		while (walker.hasNext()) {
			if (id.equals(walker.next().getId())) {
				return true;
			}
		}
		return false;
	}

	private static boolean acked(int from, String id, String percentage) {
		// Only acks from index from onward count, since the content server is shared across tests;
		// from must not exceed the current size, or subList throws.
		for (Map<String, String> ack : contentServer.getAcks().subList(from, contentServer.getAcks().size())) {
			// The percentage is matched as text, so "100" would not equal "100.0".
			if (id.equals(ack.get("id")) && percentage.equals(ack.get("percentage"))) {
				return true;
			}
		}
		return false;
	}

	/** J28: the tapped item plays; pause and play; seek bar and counters; then the section's next videos, wrapping; acks. */
	@Test
	public void playsTheTappedVideoThenTheNextOfItsSection() throws Exception {
		int acks = contentServer.getAcks().size();
		startPlayer(1);
		waitForPlaying("1002");
		openClipBrowser();
		player.findViewById(R.id.pause).performClick();
		assertEquals(State.PAUSED, media.getState());
		assertTrue(player.findViewById(R.id.play).isShown());
		// While paused, 1 s of clock must not move the position the seek bar and counters show.
		idle(1000);
		int position = media.getCurrentPositionRaw();
		SeekBar seek = (SeekBar) player.findViewById(R.id.video_controls_seekbar);
		assertEquals(10000, seek.getMax());
		assertEquals(position, seek.getProgress());
		assertEquals(String.format("00:%02d", position / 1000), text(R.id.video_controls_progressive_counter));
		// Both counters truncate to whole seconds: at 3500 ms they read "00:03" and "00:06".
		assertEquals(String.format("00:%02d", (10000 - position) / 1000), text(R.id.video_controls_regressive_counter));
		player.findViewById(R.id.play).performClick();
		assertEquals(State.STARTED, media.getState());
		// Closing the controls moves on in the section: 1003 after 1002, then it wraps to 1001.
		player.findViewById(R.id.video_controls_close).performClick();
		waitForPlaying("1003");
		waitFor(() -> acked(acks, "102", "100.0"));
		waitForPlaying("1001");
	}

	/** J28: an error answer for the video URL (the chosen clip has no stream) shows the network-error toast and closes the player. */
	@Test
	public void closesOnAVideoUrlError() throws Exception {
		startPlayer(1);
		waitForPlaying("1002");
		// Channel 2 is Wild Builders; its clip 1 has no stream.
		clips(showChannel(openClipBrowser(), 2)).performItemClick(null, 1, 1);
		waitFor(() -> player.isFinishing());
		assertEquals(main.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	/** J29: the clip browser shows latest, the shows and the current section, each with its clips; a chosen clip plays. */
	@Test
	public void clipBrowserPlaysTheChosenClip() throws Exception {
		startPlayer(1);
		waitForPlaying("1002");
		AdapterView<?> channels = openClipBrowser();
		String[] names = { "Latest Videos", "Deep Sea Haul", "Wild Builders" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) channels.getChildAt(i)).getText().toString());
		}
		View row = showChannel(channels, 0);
		assertEquals(3, clips(row).getCount());
		assertEquals("Storm Warning", ((TextView) row.findViewById(R.id.clip_title)).getText().toString());
		row = showChannel(channels, 1);
		assertEquals(2, clips(row).getCount());
		clips(row).performItemClick(null, 1, 1);
		waitForPlaying("3002");
		assertEquals("Deep Sea Haul: Full Pots", text(R.id.bumper_next_title));
	}

	/** J31: before the next clip the bumper shows it; its buttons add the clip just played to favorites and share it. */
	@Test
	public void bumperShowsUpNextWithFavoriteAndShare() throws Exception {
		// Row 0 starts 1001, so this waits through that whole clip; the bumper then names 102's
		// title as next, and its favorite button acts on 101, the clip just played.
		startPlayer(0);
		waitForPlaying("1002");
		assertTrue(player.findViewById(R.id.bumper_prev_box).isShown());
		assertEquals(main.getString(R.string.up_next), text(R.id.clip_bumper_upnext));
		assertEquals("Storm Warning", text(R.id.bumper_next_title));
		player.findViewById(R.id.bumper_add_fav_btn).performClick();
		assertEquals(main.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
		waitFor(() -> isFavorite("101"));
		player.findViewById(R.id.bumper_share_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.select_activity_to_share), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** J30: the info button shows the clip's name and description, with add to favorites and share. */
	@Test
	public void clipInfoShowsTheClip() throws Exception {
		startPlayer(1);
		waitForPlaying("1002");
		openClipBrowser();
		player.findViewById(R.id.info_button).performClick();
		assertEquals("Storm Warning", text(R.id.clip_info_title));
		assertEquals("A storm front closes in on the fleet.", text(R.id.clip_info_description).trim());
		player.findViewById(R.id.clip_info_add_fav_btn).performClick();
		assertEquals(main.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
		waitFor(() -> isFavorite("102"));
		player.findViewById(R.id.clip_info_share_btn).performClick();
		waitFor(() -> main.getString(R.string.cant_share_this).equals(ShadowToast.getTextOfLatestToast()));
		// a favorite or a search hit is a content element with the link's id; its buttons act on it
		player.onClipInfoClicked(Element.parse(new ByteArrayInputStream(
				"<content id=\"301\" content_id=\"3001\" name=\"Deep Sea Haul: Rough Water\" description=\"Waves break over the deck.\" mediaType=\"video\"/>".getBytes())));
		assertEquals("Deep Sea Haul: Rough Water", text(R.id.clip_info_title));
		assertTrue(player.findViewById(R.id.clip_info_add_fav_btn).isShown());
		player.findViewById(R.id.clip_info_add_fav_btn).performClick();
		waitFor(() -> isFavorite("301"));
	}

	/** J32: the reply's ad shows its overlay while it plays; at its end it is acked and its tracking URLs are pinged. */
	@Test
	public void showsTheAdOverlayAndPingsItsTrackers() throws Exception {
		int pings = contentServer.getPings().size();
		int acks = contentServer.getAcks().size();
		startPlayer(0);
		waitForPlaying("1001");
		final ViewGroup overlay = (ViewGroup) player.findViewById(R.id.ad_overlay);
		waitFor(() -> overlay.isShown() && overlay.getChildAt(0) instanceof AdOverlayView);
		waitFor(() -> !overlay.isShown() && contentServer.getPings().size() == pings + 3);
		// The three pings may arrive in any order; only the slice after the baseline is checked.
		assertTrue(contentServer.getPings().subList(pings, pings + 3).containsAll(Arrays.asList("ping/ad1/impression", "ping/ad1/start", "ping/ad1/end")));
		waitFor(() -> acked(acks, "ad1", "100.0"));
		// a seek back from the video into the ad: the ad plays again, the video is no full view
		waitFor(() -> media.getCurrentPositionRaw() > 6000);
		SeekBar seek = (SeekBar) player.findViewById(R.id.video_controls_seekbar);
		// Start and stop tracking bracket the progress change, as a drag on the bar would.
		player.onStartTrackingTouch(seek);
		seek.setProgress(1000);
		player.onStopTrackingTouch(seek);
		waitFor(() -> overlay.isShown());
		waitFor(() -> !overlay.isShown());
		// The video was left by seeking back before it ended, so no 100.0 ack for c101 may appear.
		assertFalse(acked(acks, "c101", "100.0"));
	}

	/** An ad that closes the timeline ends once playback passes its end; its overlay is not shown again. */
	@Test
	public void anAdThatClosesTheTimelineEndsPastItsEnd() throws Exception {
		AdController ads = new AdController(new FrameLayout(RuntimeEnvironment.getApplication()));
		ads.startAd(Element.parse(new ByteArrayInputStream(
				"<video url=\"x\" requestId=\"r\"><content id=\"c\" duration=\"10\"/><ad id=\"post\" duration=\"5\"/></video>".getBytes())));
		assertFalse(ads.updateProgress(5000));
		// The post ad takes 10–15 s, after 10 s of content, so only 12000 returns true; 16000 and
		// 16500 lie past its end, and the ad must not start again.
		assertTrue(ads.updateProgress(12000));
		assertFalse(ads.updateProgress(16000));
		assertFalse(ads.updateProgress(16500));
		assertFalse(ads.isAdPlaying());
	}

	/** A device's MediaPlayer: stop() while preparing, idle or in the error state throws. */
	@Implements(MediaPlayer.class)
	public static class DeviceMediaPlayer extends ShadowMediaPlayer {
		@Implementation
		@Override
		protected void _stop() {
			// Throwing here makes a stop() in one of these states fail any test that installs this
			// shadow.
			if (getState() == State.PREPARING || getState() == State.IDLE || getState() == State.ERROR) {
				throw new IllegalStateException("stop called in state " + getState());
			}
			super._stop();
		}
	}

	/** A playback error acks the part watched, not a full view, and the section's next video plays. */
	@Test
	@Config(shadows = DeviceMediaPlayer.class)
	public void aPlaybackErrorAcksThePartWatchedAndPlaysTheNext() throws Exception {
		int acks = contentServer.getAcks().size();
		startPlayer(1);
		waitForPlaying("1002");
		idle(1000);
		// The error comes 1 s into 1002, so its ack must show the part watched and not 100.0.
		media.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		waitForPlaying("1003");
		waitFor(() -> contentServer.getAcks().subList(acks, contentServer.getAcks().size()).stream().anyMatch(a -> "102".equals(a.get("id"))));
		assertFalse(acked(acks, "102", "100.0"));
	}

	/** J33: a choice in the player's menu closes the player; the main screen shows the tab, the photo galleries or the search bar. */
	@Test
	public void menuChoiceClosesThePlayerAndShowsIt() throws Exception {
		startPlayer(1);
		final TextView header = (TextView) main.findViewById(R.id.header_txt);
		chooseInMenu(R.id.menu_shows);
		waitFor(() -> main.getString(R.string.tab_shows_label).equals(header.getText().toString()));
		chooseInMenu(R.id.menu_photos);
		waitFor(() -> "Photo Galleries".equals(header.getText().toString()));
		chooseInMenu(R.id.menu_search);
		assertEquals(SearchEntryActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Opens the menu with the MENU key, closes it and opens it again, taps a button, and hands the player's result to the main screen. */
	private void chooseInMenu(int button) {
		// A fresh player is built from the same intent each time, since the last one has finished.
		player = Robolectric.buildActivity(UpdatedMediaPlayerActivity.class, playerIntent).setup().get();
		View panel = player.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL);
		// Two presses open and close the menu; the third must open it again.
		DiscoMainActivityTest.pressMenu(player);
		DiscoMainActivityTest.pressMenu(player);
		assertFalse(panel.isAttachedToWindow());
		DiscoMainActivityTest.pressMenu(player);
		assertTrue(panel.isAttachedToWindow());
		panel.findViewById(button).performClick();
		assertTrue(player.isFinishing());
		// The player's result code is handed to the main screen here, since Robolectric does not
		// return it on its own.
		shadowOf(main).receiveResult(playerIntent, shadowOf(player).getResultCode(), null);
		idle(0);
	}
}
