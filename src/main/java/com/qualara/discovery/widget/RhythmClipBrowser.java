/*
 * Shows a browser of video sections as two vertical galleries that move together: a gallery of
 * section names, and a gallery of rows where each row is a horizontal gallery of clip thumbnails.
 * init() finds the views, wires their listeners and starts fetchAllSections, which builds the
 * section list in a Runnable and hands both adapters to the handler as messages. The view
 * intercepts every touch and feeds it to a GestureDetector, whose callbacks pick the names
 * gallery, the row list or the selected row's gallery by hit rectangle and drag direction. init()
 * must run before the first layout or touch, because onLayout and the gesture methods use the
 * views and handler it sets.
 */
package com.qualara.discovery.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualara.discovery.BaseServerHandler;
import com.qualara.discovery.DiscoMainActivity;
import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.R;
import com.qualara.discovery.UpdatedMediaPlayerActivity;
import com.qualara.discovery.cache.ImgFromCacheView;
import com.qualara.discovery.epg.VideoShowsSectionWalker;
import com.qualara.discovery.epg.VideoWalker;
import com.qualara.discovery.impl.MoreTabViewHolder;
import com.qualara.discovery.utils.Delay;

import java.util.ArrayList;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.EpgEntity;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.widget.AdapterView;
import rhythm.android.widget.ElementAdapter;
import rhythm.android.widget.Gallery;
import rhythm.android.widget.VerticalGallery;

public class RhythmClipBrowser extends FrameLayout implements GestureDetector.OnGestureListener {
	
	protected static final String TAG = RhythmClipBrowser.class.getSimpleName();

	/**
	 * Receives every event from onTouchEvent and calls back this class's OnGestureListener
	 * methods.
	 */
	private final GestureDetector mGestureDetector;
	protected VerticalGallery channelGallery;
	protected VerticalGallery clipGalleryList;
	/**
	 * Set by every row gallery's item-selected listener and again in clipGalleryListItemClick; it
	 * is the clip passed to onNewClipSelected there.
	 */
	private Element selectedLink;

	
	private ImageButton infoButton;
	/**
	 * Chosen at the first onScroll of a gesture. Later onScroll calls go straight to it until
	 * ACTION_UP or ACTION_CANCEL clears it, so a drag stays on one axis.
	 */
	private GestureDetector.OnGestureListener currentScrolling;

	
	/**
	 * Receiver of browser events, set through setClipCallback.
	 */
	protected RhythmClibBrowserCallbacks callback;
	
	/**
	 * Created in init() with no Looper argument, so it is bound to the calling thread's looper.
	 * Loading work sends it messages so that adapter changes run on that thread.
	 */
	protected MyHandler handler;
	
	protected VideoContentViewBuilder thumbsViewBuilder;
	/**
	 * Makes onLayout size the names gallery only on its first pass.
	 */
	private boolean isInitialized;
	
	/**
	 * Hides the info button, then builds the section list inside the Runnable given to
	 * DiscoveryApp.post. The "latest" section comes first when its alias resolves, then every
	 * walked section that has at least one video. The current section is appended last if no entry
	 * matched it. Both adapters are then sent to the handler, with arg1 holding the current
	 * section's row, or -1. Any Throwable becomes SHOW_ERROR_CMD.
	 */
	protected void fetchAllSections(final Element index, final DiscoveryApp app) {
		hideInfoButton();
		DiscoveryApp.post(new Runnable(){
			@Override
			public void run() {
				try {
					
					VideoShowsSectionWalker walker = new VideoShowsSectionWalker(index);
					ArrayList<EpgEntity> sections = new ArrayList<EpgEntity>();
					
					// remember where the section with the currently playing content ends up in the list
					EpgEntity currentSection = app.getCurrentSection();
					// Example: the walker yields A (no videos), B and C, and the current section
					// is named "c". The list becomes [latest, B, C] and the index is 2.
					int currentSectionFoundInIndex = -1;
					
					final Server server = app.getServer();
					String latestID = server.getIdForAlias("latest");
					if(latestID != null){
						Element epg = server.blockingGetSection(latestID);
						
						if(epg != null){
							// The first child of the fetched element is taken as the section
							// itself.
							Element latestsection = (Element)epg.getElements().get(0);
							
							sections.add(latestsection);
							
							// The "latest" entry is matched to the current section by id. Walked
							// sections are matched by name, ignoring case.
							if(latestID != null && currentSection.getId().equals(latestID))
								currentSectionFoundInIndex = 0;
						}					
					}
					
					while(walker.hasNext()) {
						Element s = (Element) walker.next();
						// A section that could not be loaded, or is empty, is skipped like the
						// "latest" entry above.
						Element epg = server.blockingGetSection(s.getId());
						if(epg == null || epg.getElements().isEmpty())
							continue;
						Element section = (Element)epg.getElements().get(0);
						// Sections with no video are left out, so they get no row in either
						// gallery.
						if(new VideoWalker(section).hasNext()){
							sections.add(section);
							
							// The first match wins; a later section with the same name does not
							// move the index.
							if(currentSectionFoundInIndex == -1 && section.getName().equalsIgnoreCase(currentSection.getName()))
								currentSectionFoundInIndex = sections.size() - 1;
						}
						
					}
					
					// finally.. if we didn't find it.. add what we have...
					if(currentSectionFoundInIndex == -1 && new VideoWalker((Element) currentSection).hasNext()) {
						sections.add(currentSection);
						currentSectionFoundInIndex = sections.size() - 1;
					}
					
					// Both adapters wrap the same list instance, so position i is the same section
					// in both galleries. The position-based selection sync in init() relies on
					// this.
					ChannelsNamesAdapter namesAdapter = new ChannelsNamesAdapter(sections);
					Message msg = handler.obtainMessage(MyHandler.POPULATE_NAMES_GALLERY_CMD, namesAdapter);
					msg.arg1 = currentSectionFoundInIndex;
					msg.sendToTarget();
					
					ClipGalleriesListAdapter listAdapter = new ClipGalleriesListAdapter(sections);
					msg = handler.obtainMessage(MyHandler.POPULATE_VIDEO_GALLERY_CMD, listAdapter);
					msg.arg1 = currentSectionFoundInIndex;
					// the clip galleries are populated a little after the names gallery
					handler.sendMessageDelayed(msg, 200);
				}catch(Throwable e){
					Log.w(TAG, "Error loading all sections", e);
					handler.sendEmptyMessage(MyHandler.SHOW_ERROR_CMD);
				}
			}});
	}
	
	/**
	 * A null link clears the title to an empty string.
	 */
	private static void updateClipTitle(TextView text, EpgEntity link){
		String txt = "";
		if(link != null)
			txt = link.getName();
		text.setText(txt);
	}

	/*
	 * Constructor to use when creating the view from code.
	 */
	public RhythmClipBrowser(final Context context) {
		this(context, null);
	}

	/*
	 * Constructor that is called when inflating the view from XML.
	 */
	public RhythmClipBrowser(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/*
	 * Constructor that is called when inflating the view from XML with a base style.
	 */
	public RhythmClipBrowser(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// This view is its own gesture listener. Long press is enabled so onLongPress is
		// delivered.
		mGestureDetector = new GestureDetector(this);
		
		mGestureDetector.setIsLongpressEnabled(true);
	}
	
	/**
	 * Moves the event in place by (row gallery bottom minus selected row bottom), which shifts it
	 * from this view's coordinates toward the row's. Example: gallery bottom 120 and row bottom
	 * 500 give -380, so y 450 becomes 70. Callers see the shifted event in every later hit test of
	 * the same call.
	 */
	private void adjustMotionEventVertically(MotionEvent e, Gallery g){
		View selectedView = clipGalleryList.getSelectedView();
		int selectedViewBottom = selectedView.getBottom();
		e.offsetLocation(0, g.getBottom() - selectedViewBottom);
	}
	
	/**
	 * Returns the horizontal gallery kept in the selected row's Tag, or null while the row list
	 * has no selected view.
	 */
	private Gallery getClipGallery() {
		Gallery gallery = null;
		
		View v = clipGalleryList.getSelectedView();
		if(v != null){
			Tag g = (Tag)v.getTag();
			gallery = g.gallery;
		}
		
		return gallery;
	}

	/**
	 * Detaches both adapters. Any error from the clip list adapter's close() is swallowed, so
	 * hiding still completes.
	 */
	private void releaseResources() {
		
		channelGallery.setAdapter(null);
		
		ClipGalleriesListAdapter adapter = (ClipGalleriesListAdapter) clipGalleryList.getAdapter();
		clipGalleryList.setAdapter(null);
		if(adapter != null)
			try {
				adapter.close();
			}catch(Throwable e){
				// ignored
			}
	}
	
	/**
	 * With releaseResources true, the adapters are dropped. show() then hides the info button and
	 * returns early until new adapters arrive.
	 */
	public void hide(final boolean releaseResources) {
		this.setVisibility(View.GONE);
		if(releaseResources)
			releaseResources();
	}
	
	protected void hideInfoButton(){
		infoButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * The handler and thumbnail builder are created first because fetchAllSections and the row
	 * adapters use them. If the EPG index is not loaded yet, it is requested and the fetch starts
	 * from indexLoaded. The galleries are looked up after the fetch starts. Messages to the
	 * handler that touch them run on this thread only after init() returns.
	 */
	public void init() {
		handler = new MyHandler();
		thumbsViewBuilder = new VideoContentViewBuilder(getContext());
		final ImageButton info = (ImageButton) findViewById(R.id.info_button);
		infoButton = info;
		final DiscoveryApp app = (DiscoveryApp)getContext().getApplicationContext();
		Element index = app.getServer().getEpgIndex();
		if(index == null){
			app.getServer().requestSection(new BaseServerHandler(handler){
				@Override
				protected void indexLoaded(final Element index) {
					RhythmClipBrowser.this.fetchAllSections(index, app);
				}
				
			});
		}else{
			fetchAllSections(index, app);
		}
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				showClipInfo();
			}

		});
		channelGallery = (VerticalGallery) findViewById(R.id.channels_gallery);
		clipGalleryList = (VerticalGallery) findViewById(R.id.clips_gallery_list);
		// Selecting a name scrolls the clip list to the same row with animation. The position
		// check keeps the two listeners from re-selecting each other endlessly.
		channelGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				if (clipGalleryList.getSelectedItemPosition() != position) {
					clipGalleryList.setSelection(position, true);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
				// nothing to do here.
			}
		});

		// A tap on a name only selects it; the selection listener above then moves the clip list.
		channelGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				parent.setSelection(position);
			};
		});

		// Mirror of the names listener: a row change selects the same position in the names
		// gallery, without the animate flag.
		clipGalleryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				if (channelGallery.getSelectedItemPosition() != position) {
					channelGallery.setSelection(position);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(final MotionEvent e) {
		// Routes the press by hit rectangle in this view's coordinates. The names gallery is tried
		// first; otherwise the clip list and the selected row's gallery each get it. The result is
		// true if any receiver handled it, and onTouchEvent returns it through the detector.
		boolean handled = false;
		
		Rect frame = new Rect();
		channelGallery.getHitRect(frame);
		if(frame.contains((int)e.getX(), (int)e.getY())){
			handled = channelGallery.onDown(e);
		}else {
			frame = new Rect();
			clipGalleryList.getHitRect(frame);
			if(frame.contains((int)e.getX(), (int)e.getY())){
				handled = clipGalleryList.onDown(e);
				
				boolean childHandled = false;
				Gallery g = getClipGallery();
				frame = new Rect();
				if(g != null){
					g.getHitRect(frame);
					
					// The shift comes before the row hit test because the row gallery's rectangle
					// is in its row's coordinates.
					adjustMotionEventVertically(e, g);

					if(frame.contains((int)e.getX(), (int)e.getY()))
						childHandled = g.onDown(e);
				}
				
				if(handled || childHandled)
					handled = true;
				
			}
		}
		
		return handled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent,
	 * float, float)
	 */
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
			final float velocityY) {
		// Any fling hides the info button. A mostly horizontal fling goes to the selected row's
		// gallery, and any other fling goes to the row list. Example: vX 800 and vY 300 go to the
		// row gallery. The names gallery never receives flings.
		boolean handled = false;
		
		final float vX = Math.abs(velocityX);
		final float vY = Math.abs(velocityY);

		scrollStarted();
		
		if (vX > vY) {
			Gallery g = getClipGallery();
			if(g != null)
				handled = g.onFling(e1, e2, velocityX, velocityY);
		} else {
			handled = clipGalleryList.onFling(e1, e2, velocityX, velocityY);
		}
		
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// Every touch is taken from the children, so all input goes through onTouchEvent and the
		// gesture detector instead of the galleries' own handling.
		return true;
	}
	
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if(!isInitialized ){
			isInitialized = true;
			// The names gallery height is the view height minus THUMBNAIL_HEIGHT minus 30.
			// Example: a height of 480 and a thumbnail height of 120 give 330.
			channelGallery.getLayoutParams().height = (int)(this.getHeight() -  DiscoveryApp.THUMBNAIL_HEIGHT - 30);
		}
		
		// The offset is applied after super.onLayout places the button, so each pass shifts it
		// from its freshly laid-out spot. Example: THUMBNAIL_WIDTH 200 gives 200 * 1.2 / 2 - 20 =
		// 100 pixels right and 10 down.
		final int INFO_PAD_X = (int) (DiscoveryApp.THUMBNAIL_WIDTH * 1.2f / 2 - 20);
		final int INFO_PAD_Y = 10;
		infoButton.offsetLeftAndRight(INFO_PAD_X);
		infoButton.offsetTopAndBottom(INFO_PAD_Y);
		
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(final MotionEvent e) {
		// Long presses are not hit-tested; all three galleries get the unshifted event.
		channelGallery.onLongPress(e);
		clipGalleryList.onLongPress(e);
		Gallery g = getClipGallery();
		if(g != null)
			g.onLongPress(e);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent,
	 * float, float)
	 */
	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
			final float distanceY) {
		// The axis is chosen from the total movement since the down event. Example: dx 40 and dy
		// 10 pick the selected row's gallery for the rest of the gesture. Null events return false
		// before the info button is touched.
		if(currentScrolling != null)
			return currentScrolling.onScroll(e1, e2, distanceX, distanceY);
		
		if(e1 == null || e2 == null)
			return false;
		
		scrollStarted();
		
		float dX = Math.abs(e2.getX() - e1.getX());
		float dY =  Math.abs(e2.getY() - e1.getY());
		
		Gallery g = getClipGallery();
		// With no selected row, a horizontal drag also goes to the row list.
		if(dX  > dY && g != null)
			currentScrolling = g;
		else
			currentScrolling = clipGalleryList;
		
		return currentScrolling.onScroll(e1, e2, distanceX, distanceY);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(final MotionEvent e) {
		// nothing to do here.
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		// Hit order is the info button, then the names gallery, then the row list. performClick on
		// the button runs its listener, which calls showClipInfo. In the row list, a tap the row
		// gallery does not handle asks the callback to close the browser.
		boolean handled = false;
		Rect frame = new Rect();
		
		infoButton.getHitRect(frame);
		
		if(frame.contains((int)e.getX(), (int)e.getY())){
			handled = infoButton.performClick();
		}else {
			frame = new Rect();
			channelGallery.getHitRect(frame);
			
			if(frame.contains((int)e.getX(), (int)e.getY())){
				handled = channelGallery.onSingleTapUp(e);
			}
			else {
				frame = new Rect();
				clipGalleryList.getHitRect(frame);
				if(frame.contains((int)e.getX(), (int)e.getY())){
					handled = clipGalleryList.onSingleTapUp(e);
					
					boolean childHandled = false;
					Gallery g = getClipGallery();
					frame = new Rect();
					if(g != null){
						g.getHitRect(frame);
						
						adjustMotionEventVertically(e, g);
	
						if(frame.contains((int)e.getX(), (int)e.getY()))
							childHandled = g.onSingleTapUp(e);
					}
					
					// childHandled also stays false when there is no selected row or the tap lands
					// outside the row gallery's rectangle.
					if(!childHandled)
						hideFromTouch();
					
					if(handled || childHandled)
						handled = true;
				}
			}
		}
		
		return handled;
	}
	
	/**
	 * Only notifies the callback; visibility is left to the receiver.
	 */
	private void hideFromTouch(){
		if(callback != null)
			callback.onClipBrowserClosing();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector sees the event before the bookkeeping below. ACTION_UP and ACTION_CANCEL
		// release the axis lock, let all three galleries settle, and queue the info button 100 ms
		// later. A new scroll or fling cancels that queued message through scrollStarted.
		boolean retValue = mGestureDetector.onTouchEvent(ev);
		
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			callback.onClipBrowserInteraction();
		}else if(action == MotionEvent.ACTION_UP){
			currentScrolling = null;
			clipGalleryList.onUp();
			channelGallery.onUp();
			Gallery g = getClipGallery();
			if(g != null)
				g.onUp();
			handler.sendEmptyMessageDelayed(MyHandler.SHOW_INFO_BUTTON_CMD, 100);
		}else if(action == MotionEvent.ACTION_CANCEL){
			currentScrolling = null;
			clipGalleryList.onCancel();
			channelGallery.onCancel();
			Gallery g = getClipGallery();
			if(g != null)
				g.onCancel();
			handler.sendEmptyMessageDelayed(MyHandler.SHOW_INFO_BUTTON_CMD, 100);
		}
		return retValue;
	}
	
	
	/**
	 * Removing the pending message keeps the button hidden while content is still moving.
	 */
	private void scrollStarted(){
		handler.removeMessages(MyHandler.SHOW_INFO_BUTTON_CMD);
		hideInfoButton();
	}

	public void setClipCallback(final RhythmClibBrowserCallbacks callback) {
		this.callback = callback;
	}

	/**
	 * Returns early while either adapter is missing. Otherwise it selects the names row whose
	 * section equals the app's current section. One second later, on this view's queue, it selects
	 * the current link inside whichever row is selected at that time.
	 */
	public void show() {
		this.setVisibility(View.VISIBLE);
		if(channelGallery.getAdapter() == null || clipGalleryList.getAdapter() == null){
			hideInfoButton();
			return;
		}
		
		if(channelGallery.getCount() == 0)
			hideInfoButton();
		
		final DiscoveryApp app = (DiscoveryApp)getContext().getApplicationContext();
		final EpgEntity currentSection = app.getCurrentSection();
		final EpgEntity currentLink = app.getCurrentLink();
		
		if (currentSection != null) {
			int i = 0;
			int end = channelGallery.getAdapter().getCount(); 
			for (; i < end; i++) {
				EpgEntity section = (EpgEntity) channelGallery.getItemAtPosition(i);
				if (currentSection.equals(section)) {
					channelGallery.setSelection(i);
					
					if(currentLink != null)
						postDelayed(new Runnable(){
							public void run() {
								setSelectionOnCurrentLink(currentLink);
							}}, 1000);
					break;
				}
			}
			if(currentLink != null){
				// Recorded whenever there is a current section and link, even if no names row
				// matched.
				RhythmStatsGatherer.recordStat(20, currentLink.getContentId(), "6", null, null);
			}
		}
		
		Log.v(TAG, "channels count: " + (channelGallery != null ? channelGallery.getCount() : "null"));
	}
	
	/**
	 * Searches the selected row's gallery linearly with equals. Nothing changes when there is no
	 * selected row, no Tag or no match.
	 */
	protected void setSelectionOnCurrentLink(EpgEntity currentLink){
		if(clipGalleryList.getSelectedView() != null) {
			Tag tag = (Tag) clipGalleryList.getSelectedView().getTag();
			if (tag != null) {
				int e = tag.gallery.getAdapter().getCount();
				for (int j = 0; j < e; j++) {
					EpgEntity link = (EpgEntity) tag.gallery.getItemAtPosition(j);
					if(currentLink.equals(link)) {
						tag.gallery.setSelection(j);						
						break;
					}
				}
				
			}
		}		
	}

	/**
	 * Reads the selected clip of the selected row, records it and passes it to onClipInfoClicked.
	 * A missing row or Tag leaves this a no-op.
	 */
	protected void showClipInfo() {
		View v = clipGalleryList.getSelectedView();
		if (v != null) {
			Tag t = (Tag) v.getTag();
			if(t != null){
				EpgEntity selectedLink = (EpgEntity) t.gallery.getSelectedItem();
				RhythmStatsGatherer.recordStat(20, selectedLink.getContentId(), "5", null, null);
				callback.onClipInfoClicked(selectedLink);
			}
		}
	}

	protected void showInfoButton(){
		infoButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Up and down move the row selection by one with animation. Left and right scroll the selected
	 * row's gallery by -50 or +50 through trackMotionScroll. At the first or last row, either a
	 * null item or an IndexOutOfBoundsException leaves the selection as it is. Other direction
	 * values are ignored.
	 */
	public void clipGalleryListPosition(final int direction){
		if(clipGalleryList != null){
			final int position = clipGalleryList.getSelectedItemPosition();
			Gallery g = getClipGallery();
			
			switch(direction){
			case UpdatedMediaPlayerActivity.TRACK_BALL_DIRECTION_UP:
				try {
					if (clipGalleryList.getItemAtPosition(position - 1) != null)
						clipGalleryList.setSelection(position - 1, true);
				} catch (final IndexOutOfBoundsException e) {
					Log.e(TAG,"Channel gallery IndexOutOfBoundsException");
				}
				break;
			case UpdatedMediaPlayerActivity.TRACK_BALL_DIRECTION_DOWN:
				try {
					if (clipGalleryList.getItemAtPosition(position + 1) != null)
						clipGalleryList.setSelection(position + 1, true);
				} catch (final IndexOutOfBoundsException e) {
					Log.e(TAG, "Channel gallery IndexOutOfBoundsException");
				}
				break;
			
			case UpdatedMediaPlayerActivity.TRACK_BALL_DIRECTION_LEFT:
				try{
					g.trackMotionScroll(-50);
				}catch(final IndexOutOfBoundsException e){
					Log.e(TAG,  "Channel gallery IndexOutOfBoundsException");
				}
				break;
			case UpdatedMediaPlayerActivity.TRACK_BALL_DIRECTION_RIGHT:
				try{
					g.trackMotionScroll(50);
				}catch(final IndexOutOfBoundsException e){
					Log.e(TAG, "Channel gallery IndexOutOfBoundsException");
				}
				break;
			}
		}
	}
	
	/**
	 * Hides without releasing the adapters. The selected names section is sent along with the
	 * clip.
	 */
	public void clipGalleryListItemClick(){
		hide(false);
		if (callback != null) {
			
			Gallery g = getClipGallery();
			if (g != null)
				selectedLink = (Element) g.getSelectedItem();
			Element section = (Element) channelGallery.getSelectedItem();
			// selectedLink is the clip selected in the selected row; with no row selected yet, the
			// last item selected in any row gallery.
			callback.onNewClipSelected(selectedLink, section);
		}
		
	}
	
	/**
	 * Events the browser reports: closing, a clip chosen together with its section, an info
	 * request, and the start of any touch.
	 */
	public interface RhythmClibBrowserCallbacks {
		
		public abstract void onClipBrowserClosing();
		public abstract void onNewClipSelected(EpgEntity clip, EpgEntity channel);
		public abstract void onClipInfoClicked(EpgEntity clip);
		public abstract void onClipBrowserInteraction();

	}
	
	/**
	 * Runs on the thread that called init(). It carries adapter delivery, the error toast and the
	 * delayed info-button display.
	 */
	private class  MyHandler extends Handler{
		final static int POPULATE_NAMES_GALLERY_CMD = 1;
		final static int POPULATE_VIDEO_GALLERY_CMD = 2;
		final static int SHOW_ERROR_CMD = 3;
		final static int SHOW_INFO_BUTTON_CMD = 4;
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// arg1 is ignored here; the names row follows the clip list through the selection
			// listeners.
			case POPULATE_NAMES_GALLERY_CMD:
				ChannelsNamesAdapter adapter = (ChannelsNamesAdapter) msg.obj;
				if (adapter != null)
					channelGallery.setAdapter(adapter);
				
				break;
				
			// Sets the row adapter, selects the row in arg1, or the last row when arg1 is -1, and
			// shows the info button. Example: five sections with -1 select row 4. An empty list
			// sets the adapter but selects nothing.
			case POPULATE_VIDEO_GALLERY_CMD:
				
				ClipGalleriesListAdapter listAdapter = (ClipGalleriesListAdapter) msg.obj;
				int index = msg.arg1;
				
				if (listAdapter != null) {
					clipGalleryList.setAdapter(listAdapter);
					DiscoveryApp app = (DiscoveryApp)getContext().getApplicationContext();
					EpgEntity section = app.getCurrentSection();
					final ArrayList<EpgEntity> sections = listAdapter.sections;
					if (sections != null && !sections.isEmpty()) {
						int end = sections.size();

						if(index == -1)
							index = end -1;
						
						clipGalleryList.setSelection(index);
						
						Log.v(TAG, "setting video gallery. sections: " + end + " initial selection: " + section.getName() + " " + index);
						showInfoButton();
					}
				}
				
				break;
				
			case SHOW_ERROR_CMD:
				rhythm.android.util.RhythmToast.makeCenteredText(RhythmClipBrowser.this.getContext(), "Error occured", Toast.LENGTH_LONG).show();
				
				break;
			// Queued 100 ms after a touch ends, and removed by scrollStarted if movement starts
			// again.
			case SHOW_INFO_BUTTON_CMD:
				showInfoButton();
				break;
			}
		}
	}
	
	/**
	 * Builds each thumbnail as an ImgFromCacheView and points it at the element's thumbnail URL
	 * through recycle(). A convertView is reused as an ImgFromCacheView.
	 */
	public class VideoContentViewBuilder implements ElementAdapter.ViewBuilder{
		private final Context ctx;
		
		VideoContentViewBuilder(final Context ctx){
			this.ctx = ctx;
		}
		
		@Override
		public View buildView(int position, EpgEntity e, View convertView, View parentView){
			View v;
			String thumbnailUri = e.getThumbnailUrl();
			if(convertView == null){
				ImgFromCacheView img = new ImgFromCacheView(ctx);
				img.recycle(thumbnailUri);
				// Layout params are set only on newly made views; reused ones keep theirs.
				Gallery.LayoutParams params = new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				img.setLayoutParams(params);
				v = img;
			}else{
				ImgFromCacheView img = (ImgFromCacheView)convertView;
				img.recycle(thumbnailUri);
				v = img;
			}
			
			return v;
		}
	}
	
	/**
	 * One row per section. The constructor finds the now-playing clip's position inside the
	 * current section by id. initialFocusSelection is used once: the first time a row for the
	 * current section is bound, it is selected and reset to -1, so later rebinds keep the user's
	 * scroll. Example: the current clip is the third video, so the value is 2. With no match it
	 * stays 0.
	 */
	private class ClipGalleriesListAdapter extends BaseAdapter {
		private final ArrayList<EpgEntity> sections;
		private DiscoveryApp app;
		private int initialFocusSelection;

		protected ClipGalleriesListAdapter(final ArrayList<EpgEntity> sections) {
			this.sections = sections;
			this.app = (DiscoveryApp)getContext().getApplicationContext();
			
			int nowPlaingPosition = 0;
			EpgEntity clip = app.getCurrentLink();
			EpgEntity section = app.getCurrentSection();
			
			int position = 0;

			VideoWalker walker = new VideoWalker((Element) section);
			while(walker.hasNext()){
				
				Element link = (Element)walker.next();
				
				// Matching is by id, and a null clip id never matches.
				if(link != null && clip != null && clip.getId() != null && clip.getId().equals(link.getId())){
					nowPlaingPosition = position;
					break;
				}
				position++;
			}
			
			initialFocusSelection = nowPlaingPosition;
		}
		
		@Override
		public int getCount() {
			return sections.size();
		}

		@Override
		public Object getItem(final int position) {
			return sections.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final Element section = (Element) sections.get(position);
			View toReturn;
			Tag tag;

			LinearLayout ll;
			// A new row is inflated at the parent's current height, so each row fills the clip
			// list. Its listeners are made once and read data through the parent argument and
			// fTag, so they stay valid when the row is rebound to another section.
			if (convertView == null) {
				tag = new Tag();
				ll = (LinearLayout) View.inflate(getContext(), R.layout.horizontal_gallery_item, null);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
																	parent.getHeight());
				ll.setLayoutParams(params);

				tag.gallery = (Gallery) ll.findViewById(R.id.clip_horizontal_gallery);
				tag.gallery.setSpacing(0);
				tag.gallery.enableChildDrawingOrder(true);
				tag.gallery.setGravity(Gravity.CENTER_VERTICAL);
				tag.title = (TextView) ll.findViewById(R.id.clip_title);

				ll.setTag(tag);// set view tag
				tag.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView parent, View v, int position, long id) {
						// Only a click that raises the shared DiscoMainActivity.clickCount to
						// exactly 1 hides the browser and reports the clip. A Delay task is
						// started with 1000.
						DiscoMainActivity.clickCount ++;
						if(DiscoMainActivity.clickCount ==1){
							new Delay().execute(1000);
							hide(false);
							if(callback != null){
								Gallery g = (Gallery) parent;
								EpgEntity link = (EpgEntity) g.getAdapter().getItem(position);
								EpgEntity section = (EpgEntity) channelGallery.getSelectedItem();
								callback.onNewClipSelected(link, section);
							}																							
						}
					}

				});
				
				final Tag fTag = tag;
				
				tag.gallery.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view,
									int position, long id) {
								
								// Besides the title, this updates the outer selectedLink, so the
								// last selection in any row is kept there.
								EpgEntity link = (EpgEntity) parent.getItemAtPosition(position);
								updateClipTitle(fTag.title, link);
								selectedLink = (Element) link;
								
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								updateClipTitle(fTag.title, null);
								
							}
						});

			} else {
				ll = (LinearLayout) convertView;
				tag = (Tag) ll.getTag();

			}
			// A new ElementAdapter is built on every bind, reused rows included, so the row shows
			// only this section's videos.
			VideoWalker walker = new VideoWalker(section);
			
			
			ElementAdapter adapter = new ElementAdapter(RhythmClipBrowser.this.getContext(), walker, thumbsViewBuilder);
			tag.gallery.setAdapter(adapter);
			// This is an identity check. It matches only the same object the app holds, not an
			// equal one, as when that section was appended in fetchAllSections.
			if (section == app.getCurrentSection()) {
				if(initialFocusSelection >= 0){
					tag.gallery.setSelection(initialFocusSelection);
					initialFocusSelection = -1;
				}
			} 
			
			toReturn = ll;
			
			return toReturn;
		}

		public void close(){
			
		}
	}

	/**
	 * Shows section names. A null list becomes an empty one, so getCount() returns 0 instead of
	 * throwing.
	 */
	private class ChannelsNamesAdapter extends BaseAdapter {

		private final ArrayList<EpgEntity> sections;

		public ChannelsNamesAdapter(final ArrayList<EpgEntity> s) {
			if(s == null)
				sections = new ArrayList<EpgEntity>(0);
			else
				sections = s;
		}

		@Override
		public int getCount() {
			return sections.size();
		}

		@Override
		public Object getItem(final int position) {
			return sections.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			TextView txt;
			if (convertView != null) {
				txt = (TextView) convertView;
			} else {
				txt = (TextView) LayoutInflater.from(getContext()).inflate(
						R.layout.clip_browser_channel_view, null);
				// Background and layout params are set only on newly inflated views; reused views
				// keep them.
				txt.setBackgroundResource(R.drawable.cb_channel_name);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				txt.setLayoutParams(params);
			}

			
			Element e = (Element) sections.get(position);
			txt.setText(e.getName());
			
			// A null or empty name is replaced by a fixed label that depends on
			// MoreTabViewHolder.type being 1.
			if(e.getName()==null || e.getName().equals("")){
				if(MoreTabViewHolder.type == 1){
					txt.setText("Favorites");
				}else{
					txt.setText("Latest Videos");
				}
			}

			return txt;
		}

	}

	
	/**
	 * Holder stored as each row's view tag. getClipGallery, showClipInfo and
	 * setSelectionOnCurrentLink read the row's gallery from it.
	 */
	private class Tag {
		Gallery gallery;
		TextView title;
	}

	

}
