/*
 * Runs the app's single list screen. onCreate asks the tab factory for tabs, and every later
 * change arrives as a Message on uiHandler, which handleCommand dispatches by its what code. Once
 * the tabs arrive, the first one is selected; tabs, holders and helpers then fill the list, the
 * header and its right button, the progress view and the banners by sending commands. Views opened
 * over the list stack in two layers, the full frame and the partial frame, and goBack unwinds them
 * top first before the tab gets the back. Each header name is stamped with the depth() at which it
 * was set, so back can restore the name of the screen it returns to.
 */
package com.qualara.discovery;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualara.discovery.impl.AbsMultiViewHolder;
import com.qualara.discovery.impl.DiscoTabViewFactoryImpl;
import com.qualara.discovery.impl.MoreTabViewHolder;
import com.qualara.discovery.impl.PhotoGalleriesMultiViewHolder;
import com.qualara.discovery.impl.QuizzesMultiViewHolder;
import com.qualara.discovery.impl.SchedulesMultiViewHolder;
import com.qualara.discovery.impl.ShowMultiViewHolder;
import com.qualara.discovery.impl.ShowsTabViewHolder;
import com.qualara.discovery.impl.VideosMultiViewHolder;
import com.qualara.discovery.quizzes.QuizzesHolder;
import com.qualara.discovery.schedules.SchedulesHolder;
import com.qualara.discovery.widget.CustomMenuContainer;
import com.qualara.sdk.display.AdView;

import java.util.ArrayList;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.util.RhythmToast;

/**
 * The tab container: shows the tabs the factory builds and carries out the commands that tabs,
 * holders and helpers send to its UI handler.
 */
public class DiscoMainActivity extends ListActivity implements CustomMenuContainer.OnMenuItemSelectedListener {

	/** Tap debounce shared by the lists; utils.Delay resets it from a background thread. */
	public static volatile int clickCount;
	public static boolean latestVideo;

	/**
	 * Request code for the video player; its result code carries a menu button id, not RESULT_OK.
	 */
	private static final int REQUEST_VIDEO = 1;

	private Handler uiHandler;
	private Server server;
	private ArrayList<IRhythmTabViewHolder> tabs;
	private IRhythmTabViewHolder currentTab;
	/**
	 * Holds the last id sent with CMD_SET_PAGEID, which is passed with each list click to the
	 * current tab.
	 */
	private String pageId;
	private SchedulesHolder schedulesHolder;
	private QuizzesHolder quizzesHolder;
	/**
	 * Stays null until loadAdUnits gets the section, so holders opened before that are built with
	 * null.
	 */
	private Element adUnits;
	private View menuPanel;
	private AdCreator adCreator;
	private AppLaunchAdController appLaunchAd;

	private TextView headerText;
	private ViewGroup header;
	private View headerRightButton;
	private ViewGroup listHeader;
	private View progress;
	private ViewGroup partialFrame;
	private ViewGroup fullFrame;
	private View bannerContainer;
	private AdView banner;

	/** Partial frames and holder frames over the list, top last; a holder's frame has it as tag. */
	private final ArrayList<View> screens = new ArrayList<View>();
	/** Header texts, current last; back out of a frame or a holder's view pops the ones set on it. */
	private final ArrayList<CharSequence> headerTexts = new ArrayList<CharSequence>();
	/** For each header text, the depth() at which it was set. */
	private final ArrayList<Integer> headerDepths = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emain);
		header = (ViewGroup) findViewById(R.id.header);
		headerText = (TextView) findViewById(R.id.header_txt);
		listHeader = (ViewGroup) findViewById(R.id.main_content_list_header);
		progress = findViewById(R.id.loading_bottom);
		partialFrame = (ViewGroup) findViewById(R.id.secondary_content_partialframe);
		fullFrame = (ViewGroup) findViewById(R.id.secondary_content_fullframe);
		bannerContainer = findViewById(R.id.banner_container);
		banner = (AdView) findViewById(R.id.adview);
		// Long presses on list rows go to onCreateContextMenu, which hands them to the current
		// tab.
		registerForContextMenu(getListView());

		CustomMenuContainer menu = (CustomMenuContainer) View.inflate(this, R.layout.menu_panel, null);
		menu.setOnMenuItemSelectedListener(this);
		menuPanel = menu;

		// The launch ad is requested at once but shown only when setTabs runs.
		appLaunchAd = new AppLaunchAdController(this);
		appLaunchAd.callForAd(0);
		adCreator = new AdCreator(this);

		// The no-argument Handler binds to the looper of the thread running onCreate, so every
		// command, whatever thread sends it, is handled on the UI thread.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handleCommand(msg);
			}
		};
		server = ((DiscoveryApp) getApplication()).getServer();
		schedulesHolder = new SchedulesHolder(this);
		quizzesHolder = new QuizzesHolder(this);
		// The tabs are not returned here: the factory sends them later as CMD_SET_TABS. Until then
		// tabs is null, so onMenuChoice ignores menu taps.
		IRhythmTabViewFactory factory = new DiscoTabViewFactoryImpl(this);
		factory.loadTabs(server, uiHandler, false);
	}

	@SuppressWarnings("unchecked")
	private void handleCommand(Message msg) {
		switch (msg.what) {
		case RhythmUtils.CMD_SET_LIST_ADAPTER:
			// The tab's data is in, so the bottom loading view is hidden.
			setListAdapter((ListAdapter) msg.obj);
			progress.setVisibility(View.GONE);
			break;
		case RhythmUtils.CMD_SET_LIST_NAME:
			// The name is stamped with the current depth, so goBack can later drop just the names
			// set on the view it closes.
			headerTexts.add((CharSequence) msg.obj);
			headerDepths.add(depth());
			// On the list itself only the last two names are kept: a frame such as About is
			// named before it is shown, and back out of it goes to the name before.
			if (screens.isEmpty() && fullFrame.getChildCount() == 0 && headerTexts.size() > 2) {
				headerTexts.remove(0);
				headerDepths.remove(0);
			}
			headerText.setText((CharSequence) msg.obj);
			break;
		case RhythmUtils.CMD_SET_TABS:
			setTabs((ArrayList<IRhythmTabViewHolder>) msg.obj);
			break;
		// A failed load only stops the progress view and shows a toast; nothing is retried here.
		case RhythmUtils.ERROR:
			progress.setVisibility(View.GONE);
			RhythmToast.makeCenteredText(this, R.string.network_error, Toast.LENGTH_LONG).show();
			break;
		// Full-frame views pile up in one container without hiding the ones below; goBack removes
		// the last one added first.
		case RhythmUtils.CMD_SET_FULL_FRAME:
			fullFrame.addView((View) msg.obj);
			fullFrame.setVisibility(View.VISIBLE);
			((View) msg.obj).requestFocus();
			break;
		case RhythmUtils.CMD_SET_PARTIAL_FRAME:
			openScreen((View) msg.obj);
			break;
		case RhythmUtils.CMD_BACK:
			goBack();
			break;
		// The player's result comes back through onActivityResult with REQUEST_VIDEO.
		case RhythmUtils.CMD_START_VIDEO:
			startActivityForResult(new Intent(this, UpdatedMediaPlayerActivity.class), REQUEST_VIDEO);
			break;
		case RhythmUtils.CMD_SET_LIST_HEADER:
			listHeader.removeAllViews();
			if (msg.obj != null) {
				listHeader.addView((View) msg.obj);
			}
			break;
		case RhythmUtils.CMD_START_PROGRESS:
			progress.setVisibility(View.VISIBLE);
			break;
		// The previous button is removed first, so the header holds at most one; a null obj leaves
		// none.
		case RhythmUtils.CMD_SET_HEADER_RIGHT_BUTTON:
			header.removeView(headerRightButton);
			headerRightButton = (View) msg.obj;
			if (headerRightButton != null) {
				header.addView(headerRightButton);
			}
			break;
		case RhythmUtils.CMD_STOP_PROGRESS:
			progress.setVisibility(View.GONE);
			break;
		case RhythmUtils.CMD_RELOAD_BANNERS:
			banner.requestNewAd();
			break;
		case RhythmUtils.CMD_ENABLE_BANNERS:
			bannerContainer.setVisibility(View.VISIBLE);
			break;
		case RhythmUtils.CMD_DISABLE_BANNERS:
			bannerContainer.setVisibility(View.GONE);
			break;
		case RhythmUtils.CMD_SET_PAGEID:
			pageId = (String) msg.obj;
			break;
		case RhythmUtils.CMD_SEND_TOAST:
			RhythmToast.makeCenteredText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			break;
		// Only holders opened after this get the new quizzes; open ones keep the object they were
		// built with.
		case RhythmUtils.CMD_SET_QUIZZES:
			quizzesHolder = (QuizzesHolder) msg.obj;
			break;
		// Unlike the quizzes, the new schedules reach the shows tabs at once.
		case RhythmUtils.CMD_SET_SCHEDULES:
			schedulesHolder = (SchedulesHolder) msg.obj;
			giveSchedulesToTabs();
			break;
		case RhythmUtils.CMD_SHOW_QUIZ_CATEGORIES:
		case RhythmUtils.CMD_SHOW_SCHEDULE:
		case RhythmUtils.CMD_SHOW_PHOTO_GALLERIES:
		case RhythmUtils.CMD_SHOW_SHOW_PAGE:
		case RhythmUtils.CMD_SHOW_VIDEOS:
			openHolder(msg);
			break;
		case RhythmUtils.CMD_POP_HEADER_TEXT:
			popHeaderText();
			break;
		case RhythmUtils.CMD_SHOW_SEARCH_BAR:
			RhythmUtils.startSearchInputActivity(this, null);
			break;
		}
	}

	private void setTabs(ArrayList<IRhythmTabViewHolder> newTabs) {
		tabs = newTabs;
		// Every tab is initialized before any is shown, because selectTab(0) at the end calls show
		// on the first.
		for (IRhythmTabViewHolder tab : tabs) {
			tab.initialize(this, uiHandler);
		}
		giveSchedulesToTabs();
		// The splash stays up until the tabs arrive.
		findViewById(R.id.mainSplash).setVisibility(View.GONE);
		loadAdUnits();
		appLaunchAd.showAd();
		selectTab(0);
	}

	private void giveSchedulesToTabs() {
		// CMD_SET_SCHEDULES can come before the tabs, when there is nothing to give; setTabs gives
		// the schedules again.
		if (tabs != null) {
			for (IRhythmTabViewHolder tab : tabs) {
				if (tab instanceof ShowsTabViewHolder) {
					((ShowsTabViewHolder) tab).setScheduleHolder(schedulesHolder);
				}
			}
		}
	}

	/**
	 * The holders get the "Adunits" section for their ad lookups.
	 */
	private void loadAdUnits() {
		String id = server.getIdForAlias("Adunits");
		if (id != null) {
			server.requestSection(id, new BaseServerHandler(uiHandler) {
				@Override
				protected void sectionLoaded(Element section) {
					// Runs when the section arrives; only holders opened after that get the ad
					// units.
					adUnits = RhythmUtils.getAdUnits(section);
				}
			});
		}
	}

	private void selectTab(int i) {
		// The old tab's frames and holders are closed first, so back never returns into them.
		closeScreens();
		if (currentTab != null) {
			currentTab.hide();
		}
		currentTab = tabs.get(i);
		// The header stacks restart empty; the new tab's first CMD_SET_LIST_NAME becomes the
		// bottom name, which popHeaderText keeps.
		headerTexts.clear();
		headerDepths.clear();
		listHeader.removeAllViews();
		setListAdapter(null);
		currentTab.show();
		adCreator.showAd();
		// The banner reload is queued on the handler, so it runs after this call has finished.
		RhythmUtils.sendReloadBannersCmd(uiHandler);
	}

	private void openHolder(Message msg) {
		// Each holder gets its own FrameLayout to add its views to, and that frame goes on the
		// partial-frame stack.
		FrameLayout frame = new FrameLayout(this);
		AbsMultiViewHolder holder;
		switch (msg.what) {
		case RhythmUtils.CMD_SHOW_QUIZ_CATEGORIES:
			holder = new QuizzesMultiViewHolder(this, frame, quizzesHolder, (String) msg.obj, uiHandler, adUnits);
			break;
		case RhythmUtils.CMD_SHOW_SCHEDULE:
			holder = new SchedulesMultiViewHolder(this, frame, schedulesHolder, (String) msg.obj, uiHandler, adUnits);
			break;
		case RhythmUtils.CMD_SHOW_PHOTO_GALLERIES:
			holder = new PhotoGalleriesMultiViewHolder(this, frame, server, uiHandler, adUnits);
			break;
		case RhythmUtils.CMD_SHOW_SHOW_PAGE:
			Element show = (Element) msg.obj;
			holder = new ShowMultiViewHolder(this, frame, schedulesHolder, show.getId(),
					show.getStringAttribute(RhythmUtils.ATTR_ALIAS), server, uiHandler, quizzesHolder, adUnits);
			break;
		// Only the five show commands reach openHolder, so the default case is CMD_SHOW_VIDEOS,
		// whose obj is an Element whose id the holder gets.
		default:
			holder = new VideosMultiViewHolder(this, frame, ((Element) msg.obj).getId(), server, uiHandler, adUnits);
			break;
		}
		// The tag marks the frame as a holder's; depth(), goBack and closeScreens check it.
		frame.setTag(holder);
		openScreen(frame);
		adCreator.showAd();
	}

	private void openScreen(View v) {
		// Only the top screen is visible; the one below is hidden, not removed, and closeTopScreen
		// shows it again.
		if (!screens.isEmpty()) {
			screens.get(screens.size() - 1).setVisibility(View.GONE);
		}
		screens.add(v);
		partialFrame.addView(v);
		partialFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * Expects at least one screen; both callers check that screens is not empty first.
	 */
	private void closeTopScreen() {
		partialFrame.removeView(screens.remove(screens.size() - 1));
		if (screens.isEmpty()) {
			partialFrame.setVisibility(View.GONE);
		} else {
			screens.get(screens.size() - 1).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes every frame and holder, as when another tab is chosen.
	 */
	private void closeScreens() {
		fullFrame.removeAllViews();
		fullFrame.setVisibility(View.GONE);
		while (!screens.isEmpty()) {
			Object holder = screens.get(screens.size() - 1).getTag();
			if (holder instanceof AbsMultiViewHolder) {
				// handleBack pops the holder's views one at a time. With only the initial view
				// left, it takes that view out of the frame, destroys the holder and returns
				// false, which ends the loop.
				while (((AbsMultiViewHolder) holder).handleBack()) {
				}
			}
			closeTopScreen();
		}
	}

	/**
	 * Back closes the full frame, then the top partial frame, or goes back in the top holder;
	 * without any, the tab goes back.
	 * @return false when nothing was left to go back from
	 */
	private boolean goBack() {
		// Full-frame views come off first, one per back, even when screens lie beneath them.
		if (fullFrame.getChildCount() > 0) {
			fullFrame.removeViewAt(fullFrame.getChildCount() - 1);
			if (fullFrame.getChildCount() == 0) {
				fullFrame.setVisibility(View.GONE);
			}
		} else if (!screens.isEmpty()) {
			Object holder = screens.get(screens.size() - 1).getTag();
			int before = depth();
			// A plain frame, or a holder left at its initial view, is taken off the stack;
			// otherwise the holder only popped one of its own views.
			if (!(holder instanceof AbsMultiViewHolder) || !((AbsMultiViewHolder) holder).handleBack()) {
				closeTopScreen();
			}
			// A holder names its views once they are shown, but not every view it pushes (a
			// quiz's next question): back from a view drops just the names set on it.
			if (holder instanceof AbsMultiViewHolder && depth() < before) {
				// Example: a holder whose initial view was named at depth 1 and whose detail view
				// was named at depth 2 gives before = 2, so back pops the names stamped 2 or more
				// and keeps the depth-1 name. A question pushed at depth 3 without a name pops
				// none. The size check keeps at least one name.
				while (headerTexts.size() > 1 && headerDepths.get(headerDepths.size() - 1) >= before) {
					popHeaderText();
				}
				return true;
			}
		} else {
			// Nothing is stacked, so the tab decides; false lets onBackPressed fall back to the
			// default back. No name is popped on this path.
			return currentTab != null && currentTab.goBack();
		}
		// Back from a full-frame view or a plain partial frame drops exactly one name, the one on
		// top.
		popHeaderText();
		return true;
	}

	/**
	 * @return how many views are stacked over the list: frames, and each holder's own views
	 */
	private int depth() {
		// Example: one full-frame view, a plain frame and a holder frame with two views give 1 + 1
		// + 2 = 4.
		int depth = fullFrame.getChildCount();
		for (View v : screens) {
			depth += v.getTag() instanceof AbsMultiViewHolder ? ((ViewGroup) v).getChildCount() : 1;
		}
		return depth;
	}

	private void popHeaderText() {
		// The bottom name is never popped, so once a name is set the header always has one to
		// show.
		if (headerTexts.size() > 1) {
			headerTexts.remove(headerTexts.size() - 1);
			headerDepths.remove(headerDepths.size() - 1);
			headerText.setText(headerTexts.get(headerTexts.size() - 1));
		}
	}

	@Override
	public void onBackPressed() {
		// The default back of the superclass runs only when goBack found nothing to undo.
		if (!goBack()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		currentTab.onListItemClick(l, v, position, id, pageId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		currentTab.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		// The options menu shows the custom menu_panel view instead of a built menu.
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			return menuPanel;
		}
		return super.onCreatePanelView(featureId);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
		// the window shows a closed custom panel again only after a refresh
		invalidateOptionsMenu();
	}

	@Override
	public void onMenuItemSelected(View button) {
		closeOptionsMenu();
		onMenuChoice(button.getId());
	}

	/**
	 * Acts on a menu_panel button id, chosen here or returned by the player.
	 */
	private void onMenuChoice(int id) {
		// Taps that come before the tabs arrive are dropped, since selectTab reads from tabs.
		if (tabs == null) {
			return;
		}
		switch (id) {
		case R.id.menu_latest_videos:
			selectTab(0);
			break;
		case R.id.menu_shows:
			selectTab(1);
			break;
		case R.id.menu_news:
			selectTab(2);
			break;
		case R.id.menu_more:
			selectTab(3);
			break;
		case R.id.menu_photos:
			RhythmUtils.sendShowPhotoGalleriesCmd(uiHandler);
			break;
		case R.id.menu_search:
			// Tab 3 must be a MoreTabViewHolder, or the cast below throws ClassCastException.
			selectTab(3);
			((MoreTabViewHolder) currentTab).showSearch();
			RhythmUtils.showSearchBar(uiHandler);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A player that ends with RESULT_OK (-1) or RESULT_CANCELED (0) matches no menu id, so
		// nothing changes.
		if (requestCode == REQUEST_VIDEO) {
			// the player returns the id of the menu button chosen in it
			onMenuChoice(resultCode);
		} else {
			// Every other request code is handed to the current tab.
			currentTab.onActivityResult(requestCode, resultCode, data);
		}
	}
}
