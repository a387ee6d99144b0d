/*
 * Shows the videos of one server section as a list inside a multi-view container. The constructor
 * inflates the list layout and requests the starting section, and the list stays empty until that
 * request calls back. The callback stores the section, names the list, stops the progress
 * indicator and then, in setupView, registers the section for ads, reloads banners and binds a
 * VideoListAdapter. Row clicks are gated by a shared click counter so that only the first tap
 * starts playback handling.
 */
package com.qualara.discovery.impl;

import android.content.Context;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.qualara.discovery.BaseServerHandler;
import com.qualara.discovery.DiscoMainActivity;
import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.GenericListItemViewBuilder;
import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;
import com.qualara.discovery.epg.VideoWalker;
import com.qualara.discovery.utils.Delay;

import java.util.ArrayList;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.widget.Gallery;

public class VideosMultiViewHolder extends AbsMultiViewHolder implements View.OnCreateContextMenuListener
{
    /**
     * Shared by all instances; supplies only the chevron ids for video rows.
     */
    private static final VideosIndexResourceMap VIDEO_RESOURCE_MAP = new VideosIndexResourceMap();
    
    private String startingId;
    /**
     * Released in destroy when it is non-null.
     */
    private Gallery gallery;
    /**
     * Null until the starting section has loaded; it feeds the list and the ad section.
     */
    private Element section;
    private Server server;
    private Handler handler;
    
	public VideosMultiViewHolder(final Context context, final ViewGroup externalFrame, final String startingId, final Server server, final Handler handler, final Element adUnits)
    {
        super(context, externalFrame, adUnits);
        System.err.println("VideosMultiViewHolder");
        this.server = server;
        this.handler = handler;
        this.startingId = startingId;
        setInitialView(createInitialView());
    }
	
	@Override
	public Element getCurrentSectionForAd()
	{
		// Once child views have been pushed, the superclass answers for the ad section; before
		// that it is this holder's own section, which may still be null.
		return hasChildren() ? super.getCurrentSectionForAd() : this.section;
	}
	
	@Override
	protected void setCurrentSection()
	{
	    ((DiscoveryApp)getContext().getApplicationContext()).setCurrentSection(this.section);
	}
	
	/**
	 * Returns the view at once while the section request is still pending. The progress indicator
	 * started here is stopped only in the success callback.
	 */
	private View createInitialView()
	{
	    View v = LayoutInflater.from(getContext()).inflate(R.layout.list_view_no_anim, null);
	    setupInitialHeader(v);
	    RhythmUtils.sendStartProgressCmd(this.handler);
	    
	    this.server.requestSection(this.startingId, new BaseServerHandler(this.handler)
	    {

			@Override
			protected void sectionLoaded(Element section)
			{
			    System.err.println("VMVH gets the section");
				VideosMultiViewHolder.this.section = section;
	            RhythmUtils.sendSetListNameCmd(VideosMultiViewHolder.this.handler, section.getName());	
	            RhythmUtils.sendStopProgressCmd(VideosMultiViewHolder.this.handler);
	            setupView();
			}
	    	
	    });
	    
	    return v;
	}
	
	private void setupInitialHeader(View v)
	{
	    
	}
	
	@Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
	    System.err.println("onCreateContextMenu");
	    RhythmUtils.defaultCreateContextMenu((ListView)v, menu, (AdapterView.AdapterContextMenuInfo)menuInfo, getContext(), this.handler);
    }	
	
	/**
	 * The section is registered with the application before the banner reload command is sent, and
	 * the list is then found inside the holder's current view and bound.
	 */
	private void setupView()
	{
		setCurrentSection();
		
		RhythmUtils.sendReloadBannersCmd(handler);
		
	    VideoListAdapter adapter = new VideoListAdapter(section);
	    ListView lv = (ListView)getView().findViewById(R.id.collection);
	    lv.setAdapter(adapter);
	    // The holder acts as the context-menu listener, so long presses go to the default menu
	    // through onCreateContextMenu.
	    lv.setOnCreateContextMenuListener(this);
	    lv.setOnItemClickListener(adapter);
	    
	    
	}
	
	/**
	 * With count 3, position 0 disables prev and enables next, and position 2 disables next. With
	 * count 1 both buttons are disabled.
	 */
	protected static void updatePrevNextButtons(ImageButton prev, ImageButton next, int position, int count)
    {
        prev.setEnabled(position != 0);
        next.setEnabled((position < count - 1));
    }
	
    public void destroy()
    {
        super.destroy();
        if (this.gallery != null)
        {
            this.gallery.destroyDrawingCache();
            this.gallery.setAdapter(null);
            this.gallery = null;
        }
    }

    /**
     * Passes horizontal drags on to the Gallery at child index 0 while returning false, so the
     * children still receive every event. Up, cancel and move events cast that child without a
     * null check, so a Gallery must be present there.
     */
    private static class FlippingShowsContainer extends FrameLayout
    {

        private final Handler uiHandler;
        private float lastX;
        
        public FlippingShowsContainer(final Context context, final Handler uiHandler)
        {
            super(context);
            this.uiHandler = uiHandler;
        }
        
        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
        { 
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            Gallery g = (Gallery)this.getChildAt(0);
            if (g != null)
            {
                // Sets the gallery's prefetch distance to the container's measured width.
                g.setOffscreenPrefetchXDetla(getMeasuredWidth());
            }
        }
        
        @Override
        public boolean onInterceptTouchEvent(final MotionEvent ev)
        {
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    this.lastX = ev.getX();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                {
                    final Gallery g = (Gallery)this.getChildAt(0);
                    g.scrollIntoSlots();
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    final Gallery g = (Gallery)this.getChildAt(0);
                    // Sends only the distance moved since the last event; a move from x 100 to x
                    // 130 scrolls by 30, and lastX then becomes 130.
                    g.trackMotionScroll((int)(ev.getX() - this.lastX));
                    this.lastX = ev.getX();
                    break;
                }
            }
            return false;
        }
        
        protected void onDetachedFromWindow()
        {
            // Clears the header's right button when the container leaves the window.
            RhythmUtils.sendSetHeaderRightButton(this.uiHandler, null);
        }
    }

    private static class VideosIndexResourceMap extends NewsTabViewHolder.ResourceMap
    {
        
        @SuppressWarnings("boxing")
        public int getChevronId()
        {
            return R.id.chevron;
        }

        @SuppressWarnings("boxing")
        public int getChevronHolderId()
        {
            return R.id.chevron_holder;
        }
    }
	
	/**
	 * Copies every element from a VideoWalker into a list once, at construction, so later changes
	 * to the section do not show up in the rows.
	 */
	private class VideoListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{

		private ArrayList<Element> videos;
		private Element section;
		private ElementWalker walker;
		private GenericListItemViewBuilder viewBuilder;
		
		public VideoListAdapter(Element section)
		{
			this.section = section;
			this.walker = new VideoWalker(section);
			this.viewBuilder = new GenericListItemViewBuilder(VIDEO_RESOURCE_MAP, VideosMultiViewHolder.this.handler, walker, getContext());
			this.videos = new ArrayList<Element>();
			
			while(this.walker.hasNext())
			{
				Element e = walker.next();
				this.videos.add(e);
			}
		}
		
		@Override
		public int getCount()
		{
			return this.videos.size();
		}

		@Override
		public Object getItem(int position)
		{
			return this.videos.get(position);
		}
		
		@SuppressWarnings("boxing")
		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return this.viewBuilder.buildView(position, this.videos.get(position), convertView, parent);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View item, int position, long id)
		{
			// The counter is static and shared; two quick taps raise it to 1 and then 2, and only
			// the first tap starts the 1500 delay and handles the thumbnail click.
			DiscoMainActivity.clickCount++;
			if (DiscoMainActivity.clickCount == 1)
			{
				new Delay().execute(1500);
				Element e = this.videos.get(position);
				RhythmUtils.handleThumbnailClick(e, getContext(), VideosMultiViewHolder.this.handler, walker);
			}
		}
	}
}
