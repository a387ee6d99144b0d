/*
 * Turns an ad-response element into an ordered timeline of ad and content pieces, where each piece
 * starts where the one before it ends, and then follows playback along that timeline. startAd must
 * come first. After that, updateProgress finds the piece whose span holds the playback position,
 * shows the overlay for an ad, and acknowledges pieces to the server as playback leaves them. The
 * seek methods turn forward jumps into jumps to the start of an ad that comes just before the
 * target content. The state these steps share is adResponse, currentlyPlayingContent, lastAckBean
 * and adIsPlaying, and clearOldData resets all of them except lastAckBean.
 */
package com.qualara.discovery;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.qualara.sdk.video.model.AdMedia;
import com.qualara.sdk.video.model.LegacyAdOverlayElement;
import com.qualara.sdk.video.overlay.AdOverlayView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;
import rhythm.android.stats.RhythmStatsGatherer;

public class AdController implements View.OnClickListener {

	private static final String TAG = AdController.class.getSimpleName();
	
	private final DiscoveryApp app;
	
	private ViewGroup container;
    /**
     * The piece most recently acknowledged to the server, compared by identity so that the same
     * piece is not acknowledged twice in a row.
     */
    private BaseBean lastAckBean;
    /**
     * handleMessage acts only on CLOSE_AD_OVERLAY, which finishes whatever piece is current when
     * the message arrives.
     */
    private final MyHandler handler;
    /**
     * Set by showAdUI and cleared by hide, adFinished and clearOldData; hide also uses it to
     * decide whether to record the overlay-closed stat.
     */
    private boolean adIsPlaying;
    private static final int HIDE_ACTION_DELAY_MILLIS = 4000;
	
    /**
     * The piece whose span holds the last progress value. It is null before the first lookup,
     * after a negative progress value, and when the position lies outside every piece.
     */
    private BaseBean currentlyPlayingContent;
    /**
     * Null until startAd and after clearOldData; most methods check for null before touching it.
     */
    private AdResponseBean adResponse;
    private static class ContentBean extends BaseBean {
    	ContentBean() {
    		super(TYPE_CONTENT);
    	}

		String videoUrl;
	}
	
	/**
	 * A later action of the same type replaces an earlier one in the map, so an ad keeps at most
	 * one web action and one call action.
	 */
	private static class Ad extends BaseBean {
        final static byte CALL_TYPE = 2;
        final static byte WEB_TYPE = 1;
    	HashMap<Byte, String> actions = new HashMap<Byte, String>();
    	
		final private List<String> trackingUrls = new ArrayList<String>();
		
    	Ad() {
    		super(TYPE_AD);
    	}

		/**
		 * Null values are dropped, so a missing trackingUrl attribute adds nothing to the list.
		 */
		void addTrackingUrl(String value) {
			if (value != null) {
				trackingUrls.add(value);
			}
		}
		Iterable<String> getTrackingUrls() {
			return trackingUrls;
		}
	}

	/**
	 * startPosition and duration share one scale: durations are the element attribute times 1000,
	 * and startPosition is the running sum that populateFromElement assigns.
	 */
	private static abstract class BaseBean {
    	static final byte TYPE_CONTENT = 0;
		static final byte TYPE_AD = 1;

		BaseBean(byte type) {
			this.type = type;
		}
		
		boolean isAd() {
			return type == TYPE_AD;
		}
		
		final byte type;
    	public String id;
    	String overlayUrl;
		double startPosition;
		double duration;
	}
	 
	/**
	 * beans holds every piece in document order. contentOnlyBeans holds only the content pieces,
	 * and getSeekPositionForContent indexes it with the entity's numeric content id.
	 */
	static class AdResponseBean {
		ArrayList<BaseBean> beans;
		ArrayList<ContentBean> contentOnlyBeans;
		long totalDuration;
		String requestId;
		public boolean hasAds;
		String url;
		
	}
	
    private class MyHandler extends Handler {
        protected static final int HIDE_ACTION_CMD = 0;
        protected static final int CLOSE_AD_OVERLAY = 1;
		@Override
		public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case  CLOSE_AD_OVERLAY:
            		adFinished(currentlyPlayingContent);
        		break;
        	}
        }
    }
	 
    private Runnable upNextRemover;
    private Animation comingUpExitAnimation;
    private void hideView(View view) { 
    }
    
    /**
     * Removing itself on end means the listener reacts to only one finished run of the animation
     * it was attached to.
     */
    private class BaseAnimationListener implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {
			animation.setAnimationListener(null);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
    	
    }

    TextView up_next;
    
	public void onClick(View view) {
	}

	/**
	 * Acts only while the current piece is an ad: it records the click stat, acknowledges a web
	 * click, opens the ad's URL and closes the overlay.
	 */
	private void performWebAction() {
		if (currentlyPlayingContent != null && currentlyPlayingContent.isAd()) {
			Ad ad = (Ad) currentlyPlayingContent;
			String url = ad.actions.get(Ad.WEB_TYPE);
            RhythmStatsGatherer.recordStat(10, ad.id, "3", null, null);
			app.getServer().ackAdClick(adResponse.requestId, ad.id, Ad.WEB_TYPE, new Handler());
			showMiniSite(url);
			hide();
		}
	}

	private void performCallAction() {
		 if (currentlyPlayingContent != null && currentlyPlayingContent.isAd()) {
			Ad ad = (Ad) currentlyPlayingContent;
			String phone = ad.actions.get(Ad.CALL_TYPE);
			// The dial intent only pre-fills the number; the new-task flag lets the activity start
			// from a container context that may not be an Activity.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			Uri uri = Uri.parse("tel://" + phone);
			intent.setData(uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			container.getContext().startActivity(intent);
            RhythmStatsGatherer.recordStat(10, ad.id, "4", null, null);
            app.getServer().ackAdClick(adResponse.requestId, ad.id, Ad.CALL_TYPE, new Handler());
			hide();
		}
	}
	
    private void scheduleHideOfAction() {
		// Removing the pending message first means each call restarts one 4000 ms timer instead of
		// queueing several.
		handler.removeMessages(MyHandler.HIDE_ACTION_CMD);
		handler.sendEmptyMessageDelayed(MyHandler.HIDE_ACTION_CMD, HIDE_ACTION_DELAY_MILLIS);
	}

	private ImageButton setupButton(View view, int id) {
		// The cast requires the id to name an ImageButton inside view.
		ImageButton button = (ImageButton) view.findViewById(id);
		button.setOnClickListener(this);
		return button;
	}

	
    private void showAction() {
        // The shown stat is recorded only while an ad overlay is up, but the hide timer is
        // restarted either way.
        if (adIsPlaying) {
            String id = null;
            if (currentlyPlayingContent != null) {
                id = currentlyPlayingContent.id;
            }
            RhythmStatsGatherer.recordStat(10, id, "1", null, null);
        }
        scheduleHideOfAction();
    }
        
	public AdController(ViewGroup container) {
		this.container = container;
        // The application context must be a DiscoveryApp, or this cast throws.
        app = (DiscoveryApp) container.getContext().getApplicationContext();
        handler = new MyHandler();
	}
    
    /**
     * One Handler is created per call and shared by all the pings for this ad.
     */
    void adStarted(Ad ad) {
        Handler handler = new Handler();
        for (String trackingUrl : ad.getTrackingUrls()) {
            app.getServer().pingUrl(trackingUrl, handler);
        }
    }
    /**
     * Sends a 100 percent acknowledgement unless bb was the last piece acknowledged; for an ad
     * this also pings its tracking URLs. It then hides the overlay and cancels any pending hide
     * message.
     */
    void adFinished(BaseBean bb) {
    	synchronized (this) {
    		adIsPlaying = false;
		}
        if (adResponse != null && bb != lastAckBean) {
    		app.getServer().ackVideo(adResponse.requestId, bb.id, 100D, new Handler());
    		if (bb.isAd()) {
    			adStarted((Ad) bb);
    		}
    		lastAckBean = bb;
    	}
		hide();
		handler.removeMessages(MyHandler.HIDE_ACTION_CMD);
    }

	/**
	 * Reports how much of the current piece was watched up to offset, unless that piece was
	 * already acknowledged; the overlay is hidden in either case.
	 */
	public void acknowledgePartial(int offset) {
   		if (currentlyPlayingContent != lastAckBean) {
    		BaseBean bb = currentlyPlayingContent;
    		if (bb != null && offset > bb.startPosition) {
        		double duration = bb.duration;
        		double time = offset - bb.startPosition;
        		// For example, startPosition 30000, duration 15000 and offset 37500 give 7500 /
        		// 15000 * 100 = 50. A zero duration gives positive infinity, which the clamp below
        		// turns into 100.
        		double percentage = time / duration * 100;
        		if (percentage > 100) {
        			percentage = 100;
        		}
    			app.getServer().ackVideo(adResponse.requestId, bb.id, percentage, new Handler());
    			if (bb.isAd() && percentage > 0) {
    				adStarted((Ad) bb);
    			}
    			lastAckBean = bb;
                // Partial views of ads and of content are counted under different stat codes.
                if (percentage < 100D)  {
                    if (bb.isAd()) {
                        RhythmStatsGatherer.recordStat(12, bb.id, null, null, null);
                    }
                    else
                        RhythmStatsGatherer.recordStat(23, bb.id, null, null, null);
                }
    		}
    		hide();
    	}
	}
	
	/**
	 * Adjust the position of seeking rewind/forward. Needed so that we can interrupt 
	 * seeking to ack partial things. 
	 */
	public int adjustSeekPosition(int pos, int currentPosition) {
		// Only forward seeks are changed, and only when the target lies beyond the end of the
		// current piece.
		if (pos > currentPosition && adResponse != null) {
			if (currentlyPlayingContent == null 
					|| !(pos < currentlyPlayingContent.startPosition + currentlyPlayingContent.duration)) {
				ArrayList<BaseBean> beans = adResponse.beans;
				Ad ad = null;
				ContentBean cb = null;
				int index = 0;
				if (currentlyPlayingContent != null) {
					// indexOf matches by identity here, because BaseBean does not override equals.
					index = beans.indexOf(currentlyPlayingContent);
				}
				// The scan stops at the first content piece that ends after pos. cb keeps the last
				// content piece seen, so a target past the last piece snaps to the start of that
				// piece.
				for (int i = index, end = beans.size(); i < end; i++) {
					BaseBean bb = beans.get(i);
					if (!bb.isAd()) {
						cb = (ContentBean) bb;
						if (pos < bb.startPosition + bb.duration) {
							if (i > 0) {
								BaseBean bb2 = beans.get(i-1);
								if (bb2.isAd()) {
									// Beans ad0 0–10000, c0 10000–40000, ad1 40000–55000, c1
									// 55000–90000, with c0 current and pos 60000: the scan matches
									// c1 and picks ad1, so pos becomes 40000.
									ad = (Ad) beans.get(i-1);
								}
							}
							break;
						}
					}
				}
				if (ad != null) {
					pos = (int) ad.startPosition;
				}
				else if (cb != null) {
					pos = (int) cb.startPosition;
					// The seek leaves the current piece, so its progress up to the pre-seek
					// position is acknowledged first.
					acknowledgePartial(currentPosition);
				}
			}
		}
		return pos;
	}
	
	/**
	 * Get the seek position to start a piece of content. 
	 * If the content has a preceding ad that has not been reached yet, the ad's 
	 * position is returned. Returns -1 when there is nothing to seek in.
	 */
	public int getSeekPositionForContent(EpgEntity entity, int currentPosition) {
		int pos = -1;
		if (adResponse != null && adResponse.beans != null && adResponse.beans.size() != 0 && entity != null) {
			// From here on, a content id that fails to parse or falls out of range yields 0, not
			// -1.
			pos = 0;
			Ad ad = null;
			ContentBean cb = null;
			try {
				ArrayList<BaseBean> beans = adResponse.beans;
				ArrayList<ContentBean> contentOnlyBeans = adResponse.contentOnlyBeans;
				int cindex = Integer.parseInt(entity.getContentId());
				if (cindex >= 0 && cindex < contentOnlyBeans.size()) {
					cb = contentOnlyBeans.get(cindex);
				}
				if (cb != null) {
					int index = beans.indexOf(cb);
					if (index > 0) {
						BaseBean bb = beans.get(index-1);
						if (bb.isAd()) {
							ad = (Ad) bb;
						}
					}
					// The preceding ad is returned only if playback has not reached it yet;
					// otherwise the seek goes straight to the content.
					if (ad != null && ad.startPosition > currentPosition) {
						pos = (int) ad.startPosition;
					}
					else if (entity != null && cb != null) {
						pos = (int) cb.startPosition;
					}
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error finding seek position for content element " + entity, e);
			}
		}
		return pos;
	}

	synchronized public void clearOldData() {
		adIsPlaying = false;
		adResponse = null;
		currentlyPlayingContent = null;
	}
	
	public synchronized boolean isAdPlaying() {
		return adIsPlaying;
	}
	
	public AdResponseBean getAdResponse() {
		return adResponse;
	}
	
	/**
	 * Acknowledges only content pieces, and it relies on adResponse being set whenever a piece is
	 * current.
	 */
	public void ackFinishedContent() {
		BaseBean bb = currentlyPlayingContent;
		if (bb != null && !bb.isAd()) {
			if (bb != lastAckBean) {
				app.getServer().ackVideo(adResponse.requestId, bb.id, 100d, new Handler());
				lastAckBean = bb;
			}
		}
	}
	
	public synchronized void startAd(Element adresponse) {
		this.adResponse = populateFromElement(adresponse);		
		// Clearing the current piece makes the next updateProgress look up the piece afresh in the
		// new timeline.
		currentlyPlayingContent = null;
		hide();
	}
	
	/**
	 * Returns true only when this call made an ad current and built its overlay.
	 */
	boolean updateProgress(long videoProgress) {
		boolean adShown = false;
        if (adResponse != null) {
        	// A negative progress value ends any ad still playing and forgets the current piece.
        	if (videoProgress < 0) {
        		if (currentlyPlayingContent != null && currentlyPlayingContent.isAd()) {
        			if (adIsPlaying) {
        				adFinished(currentlyPlayingContent);
        			}
        		}
        		currentlyPlayingContent = null;
        	}
        	else {
        		if (currentlyPlayingContent == null) {
        			findCurrentlyPlayingContentByProgress(videoProgress);
                    if (currentlyPlayingContent != null && currentlyPlayingContent.isAd()) {
                        showAdUI();
                        adShown = true;
                    }
                    else {
                    	hide();
                    }
        		}
        		else if (currentlyPlayingContent.startPosition > videoProgress || 
        					(currentlyPlayingContent.startPosition +  currentlyPlayingContent.duration) <= videoProgress) {
        			// The old piece is kept because the lookup below replaces the current one.
        			BaseBean bb = currentlyPlayingContent;
        			currentlyPlayingContent = null;
        			findCurrentlyPlayingContentByProgress(videoProgress);
        			if (bb.isAd()) {
        				adFinished(bb);
        			}
        			// Only a piece played to its end is a 100% view; a seek back out of it is not.
        			else if (bb != lastAckBean && videoProgress >= bb.startPosition + bb.duration) {
        				app.getServer().ackVideo(adResponse.requestId, bb.id, 100d, new Handler());
            			lastAckBean = bb;
        			}
            		// A position past totalDuration finds no piece and leaves none current.
            		if (currentlyPlayingContent != null && currentlyPlayingContent.isAd()) {
                        showAdUI();
                        adShown = true;
            		}
        		}
        	}
        }
        return adShown;
	}
    /**
     * The caller must have made an ad the current piece, since this cast fails for content.
     */
    synchronized private void showAdUI() {
        Ad ad = (Ad) currentlyPlayingContent;
        adIsPlaying = true;
       
        AdMedia adBean = new AdMedia(ad.id, null, null,0);
        adBean.setOverlayUrl(ad.overlayUrl);
 
        LegacyAdOverlayElement legacyAdOverlayElement;
        for (Map.Entry<Byte, String> entry : ad.actions.entrySet()) {
        	legacyAdOverlayElement =  new LegacyAdOverlayElement();
	        // The cast unboxes the Byte key so it can be compared with the byte constants.
	        if((byte)entry.getKey() == Ad.WEB_TYPE) {
		    	legacyAdOverlayElement.type = LegacyAdOverlayElement.Type.url;
		    	legacyAdOverlayElement.action = entry.getValue();
		    	adBean.addElement(legacyAdOverlayElement);
		    } else if((byte)entry.getKey() == Ad.CALL_TYPE) {
		    	legacyAdOverlayElement.type = LegacyAdOverlayElement.Type.call;
		    	legacyAdOverlayElement.action = entry.getValue();
		    	adBean.addElement(legacyAdOverlayElement);
		    }
        }
   
        // The info element is added only when the ad has at least one web or call action.
        if (adBean.getElements() != null && adBean.getElements().size() > 0 ){
        	legacyAdOverlayElement = new LegacyAdOverlayElement();
        	legacyAdOverlayElement.type = LegacyAdOverlayElement.Type.info;
	    	adBean.addElement(legacyAdOverlayElement);
        }
        
        AdOverlayView.ExternalOverlayDelegate overlayDelegate = new AdOverlayView.ExternalOverlayDelegate(container.getContext(), adResponse.requestId,adBean) {
			@Override
			protected void overlayClicked() {
			}
			
			@Override
			public void overlayViewReady(AdOverlayView overlayView) {
				// Removing old views first keeps just one overlay in the container.
				container.removeAllViews();
				container.addView(overlayView);
				container.setVisibility(View.VISIBLE);
			}
		};
		// The view is not stored here; it reaches the container only through overlayViewReady.
		new AdOverlayView(container.getContext(),overlayDelegate, adBean);

    }

	/**
	 * Spans are half-open, [start, start + duration), so position 10000 belongs to a piece
	 * starting at 10000 rather than to one ending there. The first match wins, a zero-length piece
	 * never matches, and no match leaves the field untouched.
	 */
	void findCurrentlyPlayingContentByProgress(long media_pos) {
        ArrayList<BaseBean> beans = adResponse.beans;
        for (int i = 0, end = beans.size(); i < end; i++) {
            BaseBean bb = beans.get(i);
            if (bb.startPosition <= media_pos && (bb.startPosition + bb.duration) > media_pos) {
                currentlyPlayingContent = bb;
                break;
            }
        }
	}
    private void showMiniSite(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		container.getContext().startActivity(intent);
    	hide();
    }
	
    /**
     * The closed stat is recorded only if an ad overlay was showing.
     */
    public void hide() {
        if (adIsPlaying) {
            String id = null;
            if (currentlyPlayingContent != null) {
                id = currentlyPlayingContent.id;
            }
            RhythmStatsGatherer.recordStat(10, id, "2", null, null);
        }
        container.setVisibility(View.GONE);
        adIsPlaying = false;
    }
    
	/**
	 * For ad, content and ad elements with durations 10, 30 and 15, the starts are 0, 10000 and
	 * 40000, and totalDuration is 55000. Skipped elements add no time.
	 */
	static AdResponseBean populateFromElement(Element adresponse) {
		AdResponseBean bean = new AdResponseBean();
		bean.url = URLDecoder.decode(adresponse.getStringAttribute("url"));
		bean.requestId = adresponse.getStringAttribute("requestId");
		List<Element> elements = adresponse.getElements();
		bean.beans = new ArrayList<BaseBean>(elements.size());
		bean.contentOnlyBeans = new ArrayList<ContentBean>();
		BaseBean bb = null;
		bean.hasAds = false;
		
		for (int i = 0, len = elements.size(); i < len; i++) {
			Element element = elements.get(i);
			bb = null;
			if ("ad".equalsIgnoreCase(element.getElementName())) {
				bb = populateAdBean(element);
				bean.hasAds = true;
			}
			else if ("content".equalsIgnoreCase(element.getElementName())) {
				bb = populateContentBean(element);
				// A content element without an id yields null and falls through to the warning
				// below.
				if (bb != null) {
					bean.contentOnlyBeans.add((ContentBean) bb);
				}
			}
			if (bb != null) {
				bb.startPosition = bean.totalDuration;
				bean.totalDuration += bb.duration;
				bean.beans.add(bb);
			}
			else {
				Log.w(TAG, "unexpected element in adresponse, skipping it: " + element.getElementName());
			}
		}
		
		return bean;
	}

	static ContentBean populateContentBean(Element element) {
		ContentBean result = null;
		String id = element.getStringAttribute("id");
		if (id != null) {
			result = new ContentBean();
			result.id = id;
			Double dur = element.getNumericAttribute("duration");
			// A missing duration counts as 0, so the piece takes up no time in the timeline.
			result.duration = (dur != null) ? dur.doubleValue() * 1000 : 0;
			result.videoUrl = element.getStringAttribute("url");
		}
		return result;
	}
	
		
	static private class AdElementWalker extends ElementWalker {

		public AdElementWalker(Element root) {
			super(root);
		}
		
		@Override
		protected boolean includeElement(Element e) {
			return "ad-element".equals(e.getElementName());
		}
		
	}
	
	static BaseBean populateAdBean(Element element) {
		Ad ad = new Ad();
		ad.id = element.getStringAttribute("id");
		ad.duration = element.getNumericAttribute("duration") * 1000;
		// Tracking URLs come from this attribute and from the bodies of url children under
		// trackingUrls, which are trimmed and kept only if not blank.
		ad.addTrackingUrl(element.getStringAttribute("trackingUrl")); // trackingUrl attribute on the ad node

		for (Element adChild : element.getElements()) {
			if ("overlay".equals(adChild.getElementName())) {
				// If several overlay children exist, the last one's URL is kept.
				ad.overlayUrl = adChild.getStringAttribute("url");
				Log.d("**************Overlay URL**********", "Url: "+ad.overlayUrl);
			}
			if ("trackingUrls".equals(adChild.getElementName())) {
				List<Element> elements = adChild.getElements();
				for (Element element2 : elements) {
					if ("url".equals(element2.getElementName())) {
						String url = element2.getElementBody();
						if (url != null && url.trim().length() > 0) {
							ad.addTrackingUrl(url.trim());
						}
					}
				}
				
			}
		}
		AdElementWalker walker = new AdElementWalker(element);
		while (walker.hasNext()) {
			Element adElement = walker.next();
			// Web actions are URL-decoded, but call actions keep their info text as given.
			if ("url".equals(adElement.getStringAttribute("type"))) {
				for (Element child : adElement.getElements()) {
					if ("action".equals(child.getElementName())) {
						// info is url encoded
						String action = URLDecoder.decode(child.getStringAttribute("info")); 
						ad.actions.put(Ad.WEB_TYPE, action);
					}
				}
			}
			else if ("call".equals(adElement.getStringAttribute("type"))) {
				for (Element child : adElement.getElements()) {
					if ("action".equals(child.getElementName())) {
						String phone = child.getStringAttribute("info");
						ad.actions.put(Ad.CALL_TYPE, phone);
					}
				}
			}
		}
		
		return ad;
	}
	/**
	 * Returns an index into contentOnlyBeans, or -1 when there are fewer than two content pieces.
	 * Both ends of a span are inclusive, so at a shared boundary the lower index wins.
	 */
	public int findContentBeanForMediaPosition(int mediaPos) {
		// only applicable if there are ads in here. otherwise there's only one content
		if(adResponse != null &&
				adResponse.contentOnlyBeans != null &&
				adResponse.contentOnlyBeans.size() > 1) {
			ArrayList<ContentBean> beans = adResponse.contentOnlyBeans;
			for (int i = 0, end = beans.size(); i < end; i++) {
				ContentBean cb = beans.get(i);
				if (cb.startPosition <= mediaPos && mediaPos <= (cb.startPosition + cb.duration)) {
					return i;
				}
			}	
		}
		return -1;
	}
}
