package com.qualara.discovery;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;

import rhythm.android.epg.Element;

/**
 * interface describes behavior of a tab in the main screen; an implementation does the work of building it out,
 * refreshing, and dealing with user motion inside of it
 */
public interface IRhythmTabViewHolder {

	/**
	 * initializes the tab view's subviews and sets up listeners
	 * @param parent activity the tab is a part of, in some cases cast and special access 
	 * is needed, like for context menu events
	 * @param tabParent - handler of the tab's owner
	 */
	public void initialize(Activity parent, Handler tabParent);
	
	/**
	 * do necessary work to make visible
	 */
	public void show();
	/**
	 * do necessary work to hide
	 */
	public void hide();	
	/**
	 * gets the user friendly name to display	 
	 * @return the name
	 */
	public String getName();
	
	/**
	 * Called on the active tab to build its context menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	
	/**
	 * Forwards the parent activity's results to the tab that started the request.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	/* called from parentActivity when back pressed
	 * @return true if operation performed and parent should do nothing,
	 * false otherwise 
	 */
	public boolean goBack();
	
	/**
	 * invoked from the tab container (DiscoMainActivity) when a listItem is clicked. 
	 * Pass it through to component to handle
	 * 
	 * @param listView
	 * @param v
	 * @param position
	 * @param id
	 * @param pageID unique key of the page, defined when initialize() was invoked
	 */
	public void onListItemClick(ListView listView, View v, int position, long id, String pageID);
	
	public String getAdSpotName();
	
	/**
	 * @return the page id that is mapped to corresponding page on Discovery server
	 */
	public String getPageID();
	
	/**
	 * a section has been selected in some way
	 * @return the current section
	 */
	public Element getCurrentSectionForAd();
	
	/**
	 * @return true if view holder is inviewtree and has the data it needs to display, false otherwise. 
	 * when used on the main screen, if false then main screen will attempt to refresh the tab and load the data
	 */
	public boolean isDataAvailable();
}
