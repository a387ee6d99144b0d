/*
 * Lists a section's link items using the generic row builder and the chevron row layout, and
 * reports the latest-videos page id. Each time a walker is built, the section also becomes the
 * application's current section, so ads follow whatever section this tab last loaded.
 */
package com.qualara.discovery.impl;

import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.DiscoveryConstants;
import com.qualara.discovery.GenericListItemViewBuilder;
import com.qualara.discovery.R;
import com.qualara.discovery.epg.LinkItemsWalker;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.widget.ElementAdapter;

public class VideosTabViewHolder extends AbsRythmTabViewHolder
{
    /**
     * Package-visible and shared, so every tab instance uses the same chevron ids.
     */
    static final VideosIndexResourceMap RESOURCE_MAP = new VideosIndexResourceMap();

    public VideosTabViewHolder(Server server, CharSequence listName, String sectionId, String adSpotName)
    {
    	super(server, listName, sectionId, adSpotName);
    }
    
    @Override
    protected ElementAdapter createAdapter(final ElementWalker walker)
    {    	
        final GenericListItemViewBuilder builder = new GenericListItemViewBuilder(RESOURCE_MAP, this.uiHandler, walker, this.ctx);
        final ElementAdapter adapter = new ElementAdapter(this.ctx, walker, builder);
        return adapter;
    }
    
    
    @Override
    protected ElementWalker createWalker(final Element section)
    {   
    	ElementWalker walker = new LinkItemsWalker(section);
    	// Registering the section here ties the ad section to walker creation, so it changes on
    	// every reload.
    	DiscoveryApp app = (DiscoveryApp)(this.ctx.getApplicationContext());
    	app.setCurrentSection(section);
    	
    	return walker;
    }    
    
    public String getPageID()
    {
        return DiscoveryConstants.ACODE_LATEST_VIDEOS;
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
}
