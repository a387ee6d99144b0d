/*
 * Acts as the controller for one list tab and fetches its data once, on first show. show marks the
 * tab visible and then either asks the server for the section (loadData) or re-posts the cached
 * adapter to the UI handler. When the section arrives, dataLoaded builds a walker and then an
 * adapter through the subclass hooks createWalker and createAdapter, and sends the list name and
 * adapter to the UI handler, but only while the tab is visible. initialize must run before show or
 * dataLoaded, because ctx, uiHandler and app are set there.
 */
package com.qualara.discovery.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualara.discovery.BaseServerHandler;
import com.qualara.discovery.DiscoMainActivity;
import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.IRhythmTabViewHolder;
import com.qualara.discovery.RhythmUtils;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.widget.ElementAdapter;

/**
 * this is sort of viewcontroller for each list in the tabs.
 * normally, Main activity uses it to delegate creating and handling of
 * UI components :
 * 
 *    - fetching list of items
 *    - converting raw data from fetcher into adapter 
 *    - communicate data from UI to BL including handling list clicks
 */
public abstract class AbsRythmTabViewHolder implements IRhythmTabViewHolder {

    protected static final String TAG = AbsRythmTabViewHolder.class.getSimpleName();

    protected Server server;

    protected Handler uiHandler;


    protected Context ctx;

    public String sectionId;

    protected CharSequence listName;

    /**
     * Set by show and cleared by hide; a section that arrives while this is false is dropped, so
     * adapter stays null and the next show requests it again.
     */
    protected boolean isVisible;

    /**
     * Stays null until the first visible dataLoaded; show and isDataAvailable treat null as "not
     * loaded yet".
     */
    public ElementAdapter adapter;

    private String adSpotName;

    private DiscoveryApp app;

    public AbsRythmTabViewHolder(
            Server server,
            CharSequence listName,
            String sectionId,
            String adSpotName)
    {
        this.listName = listName;
        this.server = server;
        this.sectionId = sectionId;
        // section is declared near the end of the class and holds the section from the latest
        // visible dataLoaded.
        this.section=null;
        this.adSpotName=adSpotName;
     }

    public String getName() {
        return listName.toString();
    }

    /**
     * @return true if we can go back one more screen in this tab.
     */
    public boolean goBack() {
        // Tabs built on this base have a single screen, so back is not consumed unless a subclass
        // overrides this.
        return false;
    }

	public void hide() {
        isVisible=false;
	}

	public void initialize(Activity ctx, Handler h) {
		this.ctx = ctx;
		this.uiHandler=h;

        // dataLoaded and show dereference app, so calling either before initialize throws a
        // NullPointerException.
        app = (DiscoveryApp) ctx.getApplicationContext();
	}

	public synchronized boolean isDataAvailable() {
		return adapter != null;
	}

	public boolean isVisible() {
        return isVisible;
    }

    protected void loadData() {
        // The handler, built with uiHandler, receives the loaded section in sectionLoaded and
        // forwards it to dataLoaded.
        server.requestSection(sectionId, new BaseServerHandler( uiHandler)
                {
                    protected void sectionLoaded(Element section)
                    {
                        AbsRythmTabViewHolder.this.dataLoaded(section);
                    }
                }
        );
    }

	/**
	 * by default opens thumbnail
	 */
    public void onListItemClick(ListView l, View v, int position, long id, String pageID) {
        // position indexes the adapter built in dataLoaded, so adapter must be non-null when a
        // click arrives.
        Element e = (Element) adapter.getItem(position);
        RhythmUtils.handleThumbnailClick(e, ctx, uiHandler, adapter.getElementWalker());
    }

    /**
     * posts requests to UI to show the list for the loaded section
     *
     * @param section
     */
	public synchronized void dataLoaded(Element section) {
		if (isVisible()) {
			this.section=section;
			app.setCurrentLink(null);
            ElementWalker walker;
            // With the main activity's latestVideo flag set and a section named "Latest Videos",
            // only direct children named link_item are copied into a new unnamed container; for
            // example, three link_item children plus one other child give a three-item list.
            if(DiscoMainActivity.latestVideo&&section.getName().equals("Latest Videos"))
            {
                Element linkItems = new Element("");
                for(Element element: section.getElements())
                {
                    if(element.getElementName().equals("link_item"))
                      linkItems.getElements().add(element);
                }
                walker = createWalker(linkItems);
            }else
            {
                walker = createWalker(section);
            }
			RhythmUtils.sendSetListNameCmd(uiHandler, listName);
            // This local shadows the field; it is stored in the field before being posted, so
            // isDataAvailable and later show calls see it.
            ElementAdapter adapter = createAdapter(walker);
            this.adapter=adapter;
			RhythmUtils.sendSetListAdapterCmd(uiHandler, adapter);
		}
	}

    /**
     * Called by dataLoaded with the walker that createWalker just returned.
     */
    protected abstract ElementAdapter createAdapter(ElementWalker walker);

    /**
     * Called by dataLoaded before createAdapter; a subclass may also register the section with the
     * app here.
     */
    protected abstract ElementWalker createWalker(Element section);

    public void show() {
        isVisible=true;
        // Only the first show loads from the server; later shows reuse the cached adapter and
        // register its walker root as the app's current section instead of fetching again.
        if (adapter == null) {
            loadData();
        }
        else
        {
            app.setCurrentSection(adapter.getElementWalker().getRoot());
			RhythmUtils.sendSetListNameCmd(uiHandler, listName);
			RhythmUtils.sendSetListAdapterCmd(uiHandler, adapter);
        }
        // The page id is sent on every show, even while the data is still loading.
        sendPageID();
	}

    /**
     * default context menu
     *
     * @param menu
     * @param v
     * @param menuInfo
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// The casts assume the menu was opened on a ListView that supplies AdapterContextMenuInfo.
    	RhythmUtils.defaultCreateContextMenu((ListView)v, menu,(AdapterView.AdapterContextMenuInfo)menuInfo, ctx, uiHandler);

        }
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //empty
    }

    public String getAdSpotName()
    {
           return adSpotName;
    }
    protected void sendPageID()
    {
     RhythmUtils.sendSetPageIdCmd(uiHandler, getPageID());
    }
    public void setCurrentSection()
    {
        ((DiscoveryApp) ctx.getApplicationContext()).setCurrentSection(null);
    }
    private Element section;

    /**
     * Returns null until a visible load completes; reusing the cached adapter in show does not
     * update it.
     */
    @Override
    public Element getCurrentSectionForAd()
    {
        return section;
    }
}
