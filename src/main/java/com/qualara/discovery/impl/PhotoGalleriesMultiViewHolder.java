/*
 * Shows the photo galleries section as a grid. Construction inflates the grid layout, asks the
 * server for the section aliased "Photo Galleries" and returns the view while it is still empty.
 * When the section arrives, the callback stores it in photoSection, stops the progress indicator,
 * reloads the banners and fills the grid with the link_item elements found three levels down.
 * Tapping a cell opens that gallery; clickCount and the Delay task together let only one tap
 * through until the counter is reset.
 */
package com.qualara.discovery.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.qualara.discovery.BaseServerHandler;
import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;
import com.qualara.discovery.cache.ImgFromCacheView;

import java.util.ArrayList;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;

public class PhotoGalleriesMultiViewHolder extends AbsMultiViewHolder {
	private Handler handler;
	private Server server;
	/**
	 * Stays null until the server callback runs, so getCurrentSectionForAd and setCurrentSection
	 * hand out null before the section has loaded.
	 */
	private Element photoSection;
	/**
	 * Tap gate shared by the grid adapter and Delay: each tap raises it, and only the tap that
	 * takes it from 0 to 1 acts.
	 */
	private int clickCount = 0;
	
	public PhotoGalleriesMultiViewHolder(Context ctx, ViewGroup externalFrame, Server s, Handler handler, Element adUnits) {
		super(ctx, externalFrame, adUnits);
		server = s;
		this.handler = handler;
		setInitialView(createInitialView());
	}
	
	@Override
	public Element getCurrentSectionForAd() {
		// Once child views have been pushed, the base class decides the ad section; on the grid
		// itself it is the loaded photo section.
		return hasChildren() ? super.getCurrentSectionForAd() : photoSection;
	}
	@Override
	protected void setCurrentSection() {
		((DiscoveryApp)getContext().getApplicationContext()).setCurrentSection(photoSection);
	}


	private View createInitialView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.photo_galleries_grid, null);
		setupInitialHeader(v);
		final GridView grid = (GridView)v.findViewById(R.id.gridview);
		
		String photoId = server.getIdForAlias("Photo Galleries");
		// Progress is started before the request, and the matching stop is sent only from
		// sectionLoaded.
		RhythmUtils.sendStartProgressCmd(handler);
		server.requestSection(photoId, new BaseServerHandler(handler) {	
			@Override
			protected void sectionLoaded(Element section) {
				photoSection = section;
				RhythmUtils.sendStopProgressCmd(handler);
				RhythmUtils.sendReloadBannersCmd(handler);
				// The grid gets its adapter only here, so it shows no cells until the section has
				// loaded.
				setupGridView(grid, section);
			}
		});
		return v;
	}
	
	private void setupInitialHeader(View v) {
		RhythmUtils.sendSetListNameCmd(handler, "Photo Galleries");
	}
	
	private void setupGridView(GridView grid, Element section) {
		ElementWalker walker = new GalleriesSectionWalker(section);
		ArrayList<Element> photoGalleries = new ArrayList<Element>();
		
		// Cells appear in the order in which the walker yields matching elements.
		while(walker.hasNext()) {
			Element gallery = walker.next();
			photoGalleries.add(gallery);
		}
		
		GridAdapter adapter = new GridAdapter(photoGalleries);
		grid.setAdapter(adapter);
		// One object serves as both adapter and click listener, so a click indexes the same list
		// that the cells were built from.
		grid.setOnItemClickListener(adapter);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// The grid is looked up again from the root view; detaching the adapter drops the rows it
		// built.
		GridView grid = (GridView)getView().findViewById(R.id.gridview);
		if(grid != null) {
			grid.setAdapter(null);
			grid.destroyDrawingCache();
		}
	}
	
	private class GridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private class ViewHolder {
			ImgFromCacheView img;
			TextView title;
		}
		
		private ArrayList<Element> photoGalleries;
		
		public GridAdapter(ArrayList<Element> photoGalleries) {
			this.photoGalleries = photoGalleries;
		}
		
		@Override
		public int getCount() {
			return photoGalleries.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			
			// A row is inflated only when there is none to reuse; its child views are cached in a
			// ViewHolder tag so a reused row skips findViewById.
			if(convertView == null) {
				convertView = LayoutInflater.from(getContext()).
					inflate(R.layout.photo_gallery_item, null);
				
				vh = new ViewHolder();
				vh.img = (ImgFromCacheView)convertView.findViewById(R.id.thumbnail);
				vh.title = (TextView)convertView.findViewById(R.id.title);
				
				convertView.setTag(vh);
			}
			
			vh = (ViewHolder)convertView.getTag();
			Element e = photoGalleries.get(position);
			vh.title.setText(e.getName());
			// The image view gets this position's thumbnail URL on every bind, since a reused row
			// still holds the previous gallery's.
			vh.img.recycle(e.getThumbnailUrl());

			return convertView;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Example: three quick taps raise clickCount to 1, 2 and 3, but only the first opens a
			// gallery and starts the 2000 ms Delay; taps do nothing again until Delay sets the
			// count back to 0.
			clickCount++;
			if(clickCount == 1) {
				new Delay().execute(2000);
				Element photoGallery = photoGalleries.get(position);
				RhythmUtils.showPhotoGallery(photoGallery, getContext(), handler);
			}
		}
	}
	
	public class Delay extends AsyncTask<Integer, String, String>{
		
		@Override
		protected String doInBackground(Integer... params) {
			try {
				// Sleeps for params[0] ms on the background thread; if the sleep is interrupted,
				// the reset is skipped and clickCount keeps its value.
				Thread.sleep(params[0]);
				clickCount = 0;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	private class GalleriesSectionWalker extends ElementWalker {

		public GalleriesSectionWalker(Element root) {
			super(root);
		}
		
		@Override
		protected boolean includeElement(Element e) {
			// getDepth gives the walker's depth at the element being tested, so link_item elements
			// at any other level are left out.
			int depth = getDepth();
			boolean ret = false;
			
			// galleries are the <link_item> elements at depth 3 of the section tree
			if(depth == 3) {
				if("link_item".equals(e.getElementName())) {
					ret = true;
				}
			} 
			
			return ret;
		}
	}
	
	
}
