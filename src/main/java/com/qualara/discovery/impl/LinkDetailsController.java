/*
 * Drives the detail view for one EPG link. init fills in the name, description, thumbnail, overlay
 * and posted date, and checks the cached favourites to set the favourite button's label. onClick
 * handles the overlay (plays a video or opens the photo gallery), the favourite toggle and
 * sharing, recording a stat for each. bAddFav follows the button label: true means the next press
 * adds. When a runnable is registered, the favourite press instead shows a removed toast, runs the
 * runnable and disables the button for 1.5 seconds.
 */
package com.qualara.discovery.impl;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.DiscoveryUtilities;
import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;
import com.qualara.discovery.cache.ImgFromCacheView;
import com.qualara.discovery.epg.ContentElementWalker;
import com.qualara.discovery.utils.StringUtils;
import com.qualara.discovery.widget.ImgLabelButton;

import java.util.List;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.RhythmToast;

public class LinkDetailsController implements View.OnClickListener{

	private final Handler uiHandler;

	private TextView name;

    private ImgFromCacheView picture;
	private TextView details;
	private TextView dateView;

    private ImageView overlay;

    private Runnable favRunnable;
    public ImgLabelButton addFavButton;
    /**
     * Static, so it holds the content id from the latest init or favourite removal of any
     * instance.
     */
    public static String contentId = null;

    private EpgEntity link;
    private boolean bAddFav;

    public LinkDetailsController(View v, Handler uiHandler){
    	picture=(ImgFromCacheView)v.findViewById(R.id.thumbnail);
    	name=(TextView)v.findViewById(R.id.linkdetail_name);
    	this.uiHandler=uiHandler;
        addFavButton = (ImgLabelButton)v.findViewById(R.id.add_fav_btn);
        addFavButton.setOnClickListener(this);
        v.findViewById(R.id.share_btn).setOnClickListener(this);
        details=(TextView)v.findViewById(R.id.linkdetail_detail);
        overlay=(ImageView)v.findViewById(R.id.thumbnail_overlay);
        dateView=(TextView)v.findViewById(R.id.linkdetail_date);
        favRunnable = null;
        bAddFav = true;
    }

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.thumbnail_overlay:
                // A video link is stored in the app as the current link before the start-video
                // command is sent; otherwise a photo gallery opens if init found a child thumbnail
                // or the link has its own thumbnail.
                if(RhythmUtils.isLinkVideo((Element)link))
                {
                    DiscoveryApp app = (DiscoveryApp)name.getContext().getApplicationContext();
                    app.setCurrentLink(link);
                    RhythmUtils.sendStartVideoCmd(uiHandler);
                    RhythmStatsGatherer.recordStat(40, link.getContentId(), "0", null, null);
                }
                else if(subImage || (link.getThumbnailUrl()!=null&&link.getThumbnailUrl().length()>0))
                {
                	showPhoto();
                }
				break;
			case R.id.add_fav_btn:
                // A registered runnable replaces the normal toggle; the button stays unclickable
                // until Delay re-enables it, so taps within 1.5 s are ignored.
                if (favRunnable != null)
                {
                    addFavButton.setClickable(false);
                    new Delay().execute("");
                    RhythmToast.makeCenteredText(addFavButton.getContext(), R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
                    favRunnable.run();
                }
                else handleFavButton((ImgLabelButton) v);
				break;
			case R.id.share_btn:
                RhythmUtils.shareContent((Element)link, name.getContext(), uiHandler);
                RhythmStatsGatherer.recordStat(90, link.getContentId(), null, "1", null);
				break;
		}
	}


	private void showPhoto() {
		RhythmUtils.showPhotoGallery((Element)link,name.getContext(), uiHandler);
        RhythmStatsGatherer.recordStat(51, link.getContentId(), "2", null, null);
	}

    class Delay extends AsyncTask<String,String,String>
    {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Sleeps 1500 ms on a background thread; onPostExecute then makes the button
                // clickable again on the UI thread.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            addFavButton.setClickable(true);
        }
    }

    /**
     * Flips between adding and removing and keeps the label and bAddFav in step; only the add path
     * records a stat.
     */
    private void handleFavButton(ImgLabelButton v) {
        if (bAddFav)
        {
            RhythmUtils.addToFavoritesWithToast((Element) link, name.getContext());
            RhythmStatsGatherer.recordStat(100, link.getContentId(), "1", null, null);
            v.setText(R.string.remove_favorite);
        }
        else
        {
            ServerWrapper.getInstance().removeFromFavorites((Element) link);
            contentId = link.getContentId();
            RhythmToast.makeCenteredText(v.getContext(), R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
            v.setText(R.string.add_fav);
        }
        bAddFav = !bAddFav;
    }

    /**
     * Set true by init when a child content element supplies the thumbnail; onClick then treats
     * the overlay as a photo target.
     */
    boolean subImage =false;
	public void init(Element link) {
		// Elements are compared by reference, so calling init again with the same object changes
		// nothing.
		if (link != this.link) {
            Element currentConent = link;
            contentId = currentConent.getContentId();
            addFavButton.setText(R.string.add_fav);
            bAddFav = true;
            // A direct favourites child with the same id replaces link, so the favourite's copy is
            // shown; the ContentElementWalker pass then decides whether the button reads "remove".
            // For example, if the walker yields an element with the link's id, bAddFav becomes
            // false.
            if ((currentConent != null) && (ServerWrapper.getInstance().getCachedFavorites() != null)){
                Element contentList = ServerWrapper.getInstance().getCachedFavorites();
                ElementWalker walker = new ContentElementWalker(contentList);
                List<Element> elementList = contentList.getElements();
                for (Element element: elementList) {
                    if (element.getId().equals(currentConent.getId())) {
                        link = element;
                        break;
                    }
                }
                while (walker.hasNext())
                {
                    Element content = walker.next();
                    if (content.getId().equals(currentConent.getId()))
                    {
                        addFavButton.setText(R.string.remove_favorite);
                        bAddFav = false;
                        break;
                    }
                }
            }
			this.link = link;
			name.setText(link.getName());
			details.setText(Html.fromHtml(StringUtils.parseBody(link.getDescription())));
			
			picture.recycle(link.getThumbnailUrl());
			boolean enableOverlay=false;
			if(link.getThumbnailUrl()!=null&&link.getThumbnailUrl().length()>0)
				enableOverlay=true;
			// Without its own thumbnail, only the first child named content is examined; the loop
			// breaks whether or not that child has a thumbnail.
			if(link.getThumbnailUrl()==null||link.getThumbnailUrl().equals(""))
			{
				for(Element iterable_element:link.getElements())
				{
					if(iterable_element.getElementName().equals("content"))
					{
						if(iterable_element.getThumbnailUrl()!=null&&
						!iterable_element.getThumbnailUrl().equals(""))
						{
							enableOverlay=true;
							subImage=true;
							picture.recycle(iterable_element.getThumbnailUrl());
						}
						break;
					}
				}
			}
			// Video links always get the video overlay; other links get a photo or zoom overlay
			// only if a thumbnail was found, and otherwise the overlay is hidden and not
			// clickable.
			if (RhythmUtils.isLinkVideo(link)) {
			    overlay.setImageResource(R.drawable.video_overlay);
    			overlay.setVisibility(View.VISIBLE);
    			overlay.setOnClickListener(this);
           }
			else if(enableOverlay)
			{
				overlay.setVisibility(View.VISIBLE);
    			overlay.setOnClickListener(this);
    			
    			if (RhythmUtils.isLinkPhoto(link)) {
    				overlay.setImageResource(R.drawable.photo_overlay);
    			} else {
    				overlay.setImageResource(R.drawable.zoom_overlay);
    			}
			}
			else
			{
				overlay.setVisibility(View.INVISIBLE);
    			overlay.setOnClickListener(null);
			}
			
			
			
			try {
				dateView.setText("Posted: "+link.getPubdate());
				// When the link has no pubdate, the first child named content can supply a pubdate
				// attribute, parsed as RFC 1123.
				if(link.getPubdate()==null)
				{
					for(Element iterable_element:link.getElements())
					{
						if(iterable_element.getElementName().equals("content"))
						{
							if(iterable_element.getStringAttribute("pubdate")!=null)
							{
								dateView.setText("Posted: "+DiscoveryUtilities.parsePubDateFromRFC1123(iterable_element.getStringAttribute("pubdate")));
							}
							break;
						}
					}
				}
			} catch (Throwable t ) {
				
			}
		}
    }

    public void setOnFavButtonPressedRunnable(Runnable r)
    {
        favRunnable = r;
    }

    /**
     * Marks the next press as a removal without changing the button text.
     */
    public void setFavButton()
    {
        bAddFav = false;
    }
}
