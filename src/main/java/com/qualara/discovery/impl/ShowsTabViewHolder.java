/*
 * Drives the Shows tab in one of two modes held in the byte field type. In index mode it lists
 * shows from the EPG index, and each row shows the next airing taken from the schedules holder. In
 * channel mode it falls back to the inherited section loading, and it uses the news tab's row
 * layout. show() always switches to index mode, then waits for the schedules holder before it
 * displays anything, so setScheduleHolder must run before show() or the call fails with a
 * NullPointerException. The constructor starts an asynchronous ad-unit request, and its result is
 * what getCurrentSectionForAd and setCurrentSection hand out.
 */
package com.qualara.discovery.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qualara.discovery.BaseServerHandler;
import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.DiscoveryConstants;
import com.qualara.discovery.GenericListItemViewBuilder;
import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;
import com.qualara.discovery.epg.VideoShowsSectionWalker;
import com.qualara.discovery.epg.VideoWalker;
import com.qualara.discovery.schedules.SchedulesHolder;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.widget.ElementAdapter;

public class ShowsTabViewHolder extends AbsRythmTabViewHolder
{
    /**
     * Mode codes stored in type; because a new byte field is 0, a freshly built holder is already
     * in index mode.
     */
    private static final byte INDEX_TYPE   = 0;
    private static final byte CHANNEL_TYPE = 1;
    /**
     * Shared by every instance; index rows use it to turn off thumbnail clicks and to point at the
     * chevron views.
     */
    private static final ShowsIndexResourceMap RESOURCE_MAP = new ShowsIndexResourceMap();
    /**
     * The "Shows" ad section, filled only when the ad-units response arrives; until then it is
     * null.
     */
    private Element myAdUnit;
    /**
     * Cached EPG index; once set, showInt redraws from it without another server request.
     */
    protected Element index;
    
    private byte type;
    private SchedulesHolder schedules;
    /**
     * Constructor values that hide() restores, so later browsing changes to listName and sectionId
     * do not carry over to the next display.
     */
    private final CharSequence originalListName;
    private final String originalSection;
    
    public ShowsTabViewHolder(final Server server, final CharSequence listName, final String sectionId, final String adspotName)
    {
        super(server, listName, sectionId, adspotName);
        this.originalSection = sectionId;
        this.originalListName = listName;
        loadAdUnit();
    }

    @Override
    protected ElementAdapter createAdapter(final ElementWalker walker)
    {
        // Stays null if type matches neither case, and is then passed on to the builder as is.
        ShowsItemListViewBuilder.GenericListItemResourceMap rMap = null;
        switch (this.type)
        {
            case INDEX_TYPE:
                rMap = ShowsTabViewHolder.RESOURCE_MAP;
                break;
            case CHANNEL_TYPE:
                rMap = NewsTabViewHolder.RESOURCE_MAP;
                break;
        }
        
        final ShowsItemListViewBuilder builder = new ShowsItemListViewBuilder(rMap, this.uiHandler,
            walker, this.ctx);
        return new ElementAdapter(this.ctx, walker, builder);
    }

    @Override
    protected ElementWalker createWalker(final Element section)
    {
        // Mirrors the choice in createAdapter so the walker and the row layout always agree on the
        // mode.
        ElementWalker walker = null;
        switch (this.type)
        {
            case INDEX_TYPE:
                walker = new VideoShowsSectionWalker(section);
                break;
            case CHANNEL_TYPE:
                walker = new VideoWalker(section);
                break;
        }
        
        return walker;
    }
    
    /**
     * Drops the adapter and resets the section id and list name to the constructor values, so the
     * next load starts again from the tab's root section.
     */
    public void hide()
    {
    	super.hide();
        this.adapter = null;
        this.sectionId = originalSection;
        this.listName = originalListName;
    }

    @Override
    protected void loadData()
    {
        switch (this.type)
        {
            case INDEX_TYPE:
                loadIndex();
                break;
            case CHANNEL_TYPE:
                super.loadData();
                break;
        }
    }

    /**
     * Uses the server's cached index when there is one; otherwise it asks the server and finishes
     * in the indexLoaded callback. Both paths store the index before calling dataLoaded, so
     * showInt can reuse it later.
     */
    private void loadIndex()
    {
        final Element epgIndex = this.server.getEpgIndex();
        if (epgIndex == null)
        {
            this.server.requestSection(new BaseServerHandler(this.uiHandler)
            {
                @Override
                protected void indexLoaded(final Element index)
                {
                	ShowsTabViewHolder.this.index = index;
                	ShowsTabViewHolder.this.dataLoaded(index);
                }
            });
        }
        else
        {
        	this.index = epgIndex;
        	this.dataLoaded(epgIndex);
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id, final String pageID)
    {
        switch (this.type)
        {
            case INDEX_TYPE:
            {
                // In index mode each row is a show section; opening it sends the show-videos
                // command and records stat 60 under the show's name.
                final Element section = (Element)this.adapter.getItem(position);
                RhythmUtils.sendShowVideosCmd(this.uiHandler, section);
                RhythmStatsGatherer.recordStat(60,section.getName(),null,null,null);
                break;
            }
            case CHANNEL_TYPE:
            {
                // In channel mode the row is a link, which opens its show page and renames the
                // list after it.
                final Element link = (Element)this.adapter.getItem(position);
                RhythmUtils.sendShowShowPageCmd(this.uiHandler, link);
                RhythmUtils.sendSetListNameCmd(this.uiHandler, link.getName());
                break;
            }
        }
    }

    /**
     * Fast path for redisplay: with an index already cached it marks the tab visible, restores the
     * original name, rebinds and reports the page id. Without a cached index it defers to the
     * superclass show.
     */
    @SuppressWarnings("boxing")
    private void showInt()
    {
        if (this.index != null)
        {
            this.isVisible = true;
            this.listName = this.originalListName;
            this.dataLoaded(this.index);
            this.sendPageID();
        }
        else
        {
            super.show();
        }
        
    }
    
    /**
     * Any message other than the two handled below is ignored. So a slow schedule load first
     * starts the progress indicator, and the ready message then stops it and displays the list.
     */
    public void show()
    {
        this.type = INDEX_TYPE;
        this.server.getIdForAlias("Shows");
        this.schedules.getSchedule(new Handler()
        {
            public void handleMessage(final Message msg)
            {
                switch (msg.what)
                {
                    case SchedulesHolder.MSG_SCHEDULES_READY:
                        RhythmUtils.sendStopProgressCmd(ShowsTabViewHolder.this.uiHandler);
                        showInt();
                        break;
                    case SchedulesHolder.MSG_SCHEDULE_LONG_LOAD_STARTS:
                        RhythmUtils.sendStartProgressCmd(ShowsTabViewHolder.this.uiHandler);
                        break;
                }
            }
        });
    }
    
    /**
     * When the "Adunits" alias has no id, no request is made and myAdUnit stays null.
     */
    private void loadAdUnit()
    {
        String adUnitsId = this.server.getIdForAlias("Adunits");
        if (adUnitsId != null)
        {
            this.server.requestSection(adUnitsId, new BaseServerHandler(this.uiHandler)
            {
                @Override
                protected void sectionLoaded(final Element section)
                {
                	final Element adUnitSection = RhythmUtils.getAdUnits(section);
                	// Picks the ad section named "Shows" out of the loaded ad units.
                	ShowsTabViewHolder.this.myAdUnit = RhythmUtils.getAdSectionFromAdUnits(adUnitSection, "Shows");
                }});
        }

    }
    
    /**
     * From channel mode, going back re-shows the index and returns true; in index mode the
     * superclass decides.
     */
    @Override
    public boolean goBack()
    {
        boolean shouldCloseList = true;
        if (this.type == CHANNEL_TYPE)
        {
            this.show();
        }
        else
        {
            shouldCloseList = super.goBack();
        }
        return shouldCloseList;
    }
    
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only index rows get the custom menu; every other mode keeps the default one.
        if (this.type != INDEX_TYPE)
        {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
        else
        {
            createShowContextMenu((ListView)v, menu, (AdapterView.AdapterContextMenuInfo)menuInfo, this.ctx, this.uiHandler);
            
        }
    }

    /**
     * Builds a one-entry menu titled with the row's name, and its Details item opens that show's
     * page. The listener returns false, so Android continues its normal menu handling after the
     * click.
     */
    public void createShowContextMenu(final AdapterView<ListAdapter> list, final ContextMenu menu, final AdapterView.AdapterContextMenuInfo menuInfo, final Context ctx, final Handler uiHandler)
    {
        final Element element = (Element)list
            .getItemAtPosition(menuInfo.position);
  
        final MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener()
        {
            @SuppressWarnings("synthetic-access")
            public boolean onMenuItemClick(final MenuItem item)
            {
                RhythmUtils.sendShowShowPageCmd(uiHandler, element);
                RhythmUtils.sendSetListNameCmd(uiHandler,element.getName());
                return false;  
            }
        };  
        
        // Cleared first so that entries already added to the menu do not appear next to Details.
        menu.clear();
        menu.setHeaderTitle(element.getName());
        menu.add(R.string.details).setOnMenuItemClickListener(handler);
    }

    @Override
    public String getPageID()
    {
        return DiscoveryConstants.ACODE_SHOWS;
    }
    
    /**
     * Must be called before show() and before rows are built, because both read schedules.
     */
    public void setScheduleHolder(SchedulesHolder sHolder)
    {
        schedules = sHolder;
    }
    
    /**
     * Passes the ad unit to the application, which is null when the ad request has not completed.
     */
    public void setCurrentSection()
    {
        ((DiscoveryApp)ctx.getApplicationContext()).setCurrentSection(myAdUnit);
    }
    
    public Element getCurrentSectionForAd()
    {
        return myAdUnit;
    }
    
    /**
     * Index-row layout that disables thumbnail clicks and supplies the chevron ids.
     */
    private static class ShowsIndexResourceMap extends NewsTabViewHolder.ResourceMap
    {
        public boolean allowThumbnailClick()
        {
            return false;
        }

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
     * Row builder that replaces each row's description with a three-line next-airing text.
     */
    private class ShowsItemListViewBuilder extends GenericListItemViewBuilder
    {
        public ShowsItemListViewBuilder(final GenericListItemResourceMap rMap, final Handler uiHandler, final ElementWalker walker, final Context ctx)
        {
            super(rMap, uiHandler, walker, ctx);
        }

        public View buildView(final int position, final EpgEntity e, final View convertView, final View parentView)
        {
            final View v = super.buildView(position, e, convertView, parentView);
            final ViewHolder holder = (ViewHolder)v.getTag();
            holder.description.setSingleLine(false);
            // Three lines match the three parts of the text from buildNextTVTimeString.
            holder.description.setLines(3);
            holder.description.setText(buildNextTVTimeString(e));
            
            // Writes the generated text into the entity itself, so it stays on the element after
            // this view is recycled.
            e.setPubdate((holder.description.getText().toString()));
            return v;
        }

        @Override
        protected void detailsClicked(final EpgEntity e)
        {
            final Element link = (Element)e;
            RhythmUtils.sendShowShowPageCmd(ShowsTabViewHolder.this.uiHandler, link);
            RhythmUtils.sendSetListNameCmd(ShowsTabViewHolder.this.uiHandler, link.getName());
        }
        
        /**
         * Looks up the next primetime episode by the entity's "alias" attribute; with an episode
         * the text is "Next TV Time", the air date and the air time on three lines, and otherwise
         * it is "Next TV Time" followed by "Not Available".
         */
        private String buildNextTVTimeString(final EpgEntity e)
        {
            String ret;
            final String show = e.getStringAttribute("alias");
            final SchedulesHolder.Episode ep = ShowsTabViewHolder.this.schedules.getNextPrimetimeEp(show);
            
            if (ep != null)
                ret = "Next TV Time" + "\n" + ep.getAirDate() + "\n" + ep.getAirTime();
            else
                ret = "Next TV Time" + "\n" + "Not Available";
            
            return ret;
        }
    }
}
