/*
 * Drives a sliding info panel that shows a link's title and HTML description, with
 * add-to-favorites and share buttons. setCurrentLink fills the panel and slides it in. close
 * slides it out, and the animation listener hides the view when the slide-out ends. The button
 * clicks act on the entity from the last setCurrentLink call, so that call must come first.
 */
package com.qualara.discovery;

import android.graphics.Rect;
import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.qualara.discovery.epg.ContentElementWalker;
import com.qualara.discovery.impl.LinkDetailsController;
import com.qualara.discovery.impl.ServerWrapper;
import com.qualara.discovery.utils.StringUtils;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;
import rhythm.android.stats.RhythmStatsGatherer;

public class ClipInfoController implements Animation.AnimationListener, View.OnTouchListener,  View.OnClickListener {

	private final View container;
	private final Animation slideInAnimation;
	private final Animation slideOutAnimation;
	private final TextView title;
	private final TextView desc;
	private EpgEntity content;

	public ClipInfoController(View container) {
		this.container = container;
		this.container.setOnTouchListener(this);
		this.title = (TextView) container.findViewById(R.id.clip_info_title);
		this.desc = (TextView) container.findViewById(R.id.clip_info_description);
		ImageButton quit = (ImageButton) container.findViewById(R.id.clip_info_quit);
		quit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				close();
			}
		});


		this.slideInAnimation = AnimationUtils.loadAnimation(container.getContext(), R.anim.slide_up_in);
		this.slideOutAnimation = AnimationUtils.loadAnimation(container.getContext(), R.anim.slide_down_out);
		container.findViewById(R.id.clip_info_add_fav_btn).setOnClickListener(this);
		container.findViewById(R.id.clip_info_share_btn).setOnClickListener(this);
		// The listener is attached only to the slide-out, so onAnimationEnd hides the panel after
		// it closes, never after it slides in.
		slideOutAnimation.setAnimationListener(this);

	}

	public void close() {
		container.startAnimation(slideOutAnimation);
	}

	public boolean isDisplayed() {
		return container.getVisibility() == View.VISIBLE;
	}

	/**
	 * getHitRect gives the panel's bounds in its parent's coordinates, so the event must use that
	 * same coordinate space.
	 */
	public boolean isHit(MotionEvent ev) {
		Rect frame = new Rect();
		container.getHitRect(frame);
		return frame.contains((int) ev.getX(), (int) ev.getY());
	}

	public void onAnimationEnd(Animation animation) {
		container.setVisibility(View.GONE);
	}

	public void onAnimationRepeat(Animation animation) {
		//do nothing
	}

	public void onAnimationStart(Animation animation) {
		//do nothing
	}


	// consume all touches on the panel
	public boolean onTouch(View view, MotionEvent event) {
		return true;
	}

	public void setCurrentLink(EpgEntity l) {
		container.setVisibility(View.VISIBLE);
		container.startAnimation(slideInAnimation);
		title.setText(l.getName());
		desc.setText(Html.fromHtml(StringUtils.parseBody(l.getDescription())));

        // Links and content elements (favorites, search results) alike: the buttons act on l.
        content = l;

        Element contentList = ServerWrapper.getInstance().getCachedFavorites();
        ElementWalker walker = new ContentElementWalker(contentList);

        // hide the add-to-favorites button if the content is already a favorite
        boolean turnOfFav = false;
		while (walker.hasNext()) {
            // The loop variable shadows the content field, so the field is reached as
            // this.content.
            Element content = walker.next();
			if (content.getId().equals(this.content.getId())) {
                turnOfFav = true;
                break;
			}
		}
        container.findViewById(R.id.clip_info_add_fav_btn).setVisibility(turnOfFav ? View.GONE : View.VISIBLE);
	}

	public void onClick(View v) {
		switch(v.getId()){
			case  R.id.clip_info_add_fav_btn:
                RhythmUtils.addToFavoritesWithToast((Element) content, v.getContext());

			// When the added entity matches the content id that LinkDetailsController holds, the
			// player activity is flagged and that id is cleared, so the match is reported only
			// once.
			if(LinkDetailsController.contentId!=null&&LinkDetailsController.contentId.equals(((Element) content).getContentId())){
				UpdatedMediaPlayerActivity.addedToFavorites=true;
				LinkDetailsController.contentId=null;
			}
			
				RhythmStatsGatherer.recordStat(100, content.getContentId(), "3", null, null);
				// Hidden at once so the same item cannot be added twice from this panel.
				container.findViewById(R.id.clip_info_add_fav_btn).setVisibility(View.GONE);
				break;
			case  R.id.clip_info_share_btn:
                RhythmUtils.shareContent((Element) content, title.getContext(), new Handler());
				RhythmStatsGatherer.recordStat(90, content.getContentId(), null, "3", null);
				break;

		}
	}
}
