/*
 * Shows photo items as a list tab by reusing the NewsTabViewHolder list handling, with its own row
 * builder and its own click action. createAdapter wraps the base class's walker in an
 * ElementAdapter that draws each row through PhotoListItemViewBuilder. A row tap reads the element
 * at that position back from the adapter, opens it as a photo gallery and records stat 51 with its
 * content id.
 */
package com.qualara.discovery.impl;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualara.discovery.BaseListItemViewBuilder;
import com.qualara.discovery.DiscoveryConstants;
import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;
import com.qualara.discovery.cache.ImgFromCacheView;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.widget.ElementAdapter;

public class PhotoTabViewHolder extends NewsTabViewHolder {

	public PhotoTabViewHolder(Server server,  CharSequence listName, String sectionId, String adspotname) {
		super(server, listName, sectionId, adspotname);
	}
	
	@Override
	protected ElementAdapter createAdapter(ElementWalker walker) {
		// uiHandler and ctx are inherited fields; the builder gets the same walker as the adapter,
		// so rows and items line up by position.
		PhotoListItemViewBuilder vb = new PhotoListItemViewBuilder(uiHandler, walker, ctx);
		ElementAdapter adapter = new ElementAdapter(ctx, walker, vb);
		return adapter;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id, String pageID) {
		// The items are the walker's Elements, so the position maps straight to the tapped link.
		Element link = (Element)adapter.getItem(position);
		RhythmUtils.showPhotoGallery(link, ctx, uiHandler);
		RhythmStatsGatherer.recordStat(51, link.getContentId(), "1", null, null);
	}

	/**
	 * Returns the photos page code instead of the news tab's.
	 */
	@Override public String getPageID() {
		return DiscoveryConstants.ACODE_PHOTOS;
	}

	private class PhotoListItemViewBuilder extends BaseListItemViewBuilder { 
		public PhotoListItemViewBuilder(Handler uiHandler, ElementWalker walker, Context ctx) {
			super(uiHandler, walker, ctx);
		}		
		
		@Override
		public View buildView(int position, final EpgEntity e, View convertView, View parentView) {
			View item;
			
			// A recycled row is reused as it is, so every view below is set again on each bind to
			// clear the previous item's values.
			if(convertView != null) {
				item = convertView;
			} else {
				item = LayoutInflater.from(PhotoTabViewHolder.this.ctx).inflate(R.layout.photos_list_item, null);
			}
		
			TextView title = (TextView)item.findViewById(R.id.tagtitle);
			ImgFromCacheView img = (ImgFromCacheView)item.findViewById(R.id.thumbnail);
			img.recycle(e.getThumbnailUrl());
			
			// A new listener is set on each bind and captures this row's entity, so a recycled row
			// never reports the item it showed before.
			img.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					thumbnailClicked(e);
				}
			});
			
			// The overlay is only shown for a non-empty thumbnail URL, and hidden again on a
			// recycled row for an item without one.
			if(e.getThumbnailUrl() != null && e.getThumbnailUrl().length() > 0) {
				ImageView overlay = (ImageView)item.findViewById(R.id.thumbnail_overlay);
				overlay.setImageResource(R.drawable.photo_overlay);
				overlay.setVisibility(View.VISIBLE);
			} else {
				item.findViewById(R.id.thumbnail_overlay).setVisibility(View.GONE);
			}
			
			title.setText(e.getName());
			TextView description = (TextView)item.findViewById(R.id.tagdescription);
			// The description view is optional in the row layout; when it is absent, the
			// description is skipped.
			if(description != null) {
				description.setText(e.getDescription());
			}
			
			return item;
		}
	}
}
