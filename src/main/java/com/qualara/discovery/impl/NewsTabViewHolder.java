/*
 * Shows a news tab whose rows are the section's link items, read through LinkItemsWalker. Rows are
 * built by GenericListItemViewBuilder from the fixed layout and view ids in ResourceMap, and the
 * tab reports page id "100".
 */
package com.qualara.discovery.impl;

import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.GenericListItemViewBuilder;
import com.qualara.discovery.R;
import com.qualara.discovery.epg.LinkItemsWalker;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.widget.ElementAdapter;

public class NewsTabViewHolder extends AbsRythmTabViewHolder{


	public NewsTabViewHolder(Server server, CharSequence listName, String sectionId, String adSpotName) {
		super(server, listName, sectionId, adSpotName);
	}

	protected ElementAdapter createAdapter(ElementWalker walker) {
		// A new ResourceMap is created per adapter; its ids are fixed, so every instance returns
		// the same values.
		ResourceMap map = new ResourceMap();
		GenericListItemViewBuilder b = new GenericListItemViewBuilder(map, uiHandler, walker, ctx);
		ElementAdapter adapter = new ElementAdapter(ctx, walker, b);
		return adapter;
	}

	@Override
	protected ElementWalker createWalker(Element section) {
        LinkItemsWalker walker = new LinkItemsWalker(section);
        // dataLoaded calls this on each visible load, so the app's current section is set to this
        // section each time.
        DiscoveryApp app = (DiscoveryApp)ctx.getApplicationContext();
        app.setCurrentSection(section);
		return walker;
	}

	@Override
	public String getPageID() {
		return "100";
	}

	public static final ResourceMap RESOURCE_MAP = new ResourceMap();

    /**
     * Holds the row layout, view ids and thumbnail size that GenericListItemViewBuilder reads. The
     * protected constructor limits creation to this package and subclasses.
     */
    public static class ResourceMap implements GenericListItemViewBuilder.GenericListItemResourceMap {

    	protected ResourceMap() {
    	}

    	public int getLayoutId()
		{
            return R.layout.default_list_item_view;
    	}

    	public int getTitleId()
		{
    		return R.id.tagtitle;
    	}

    	public int getDescriptionId()
		{
    		return R.id.tagdescription;
    	}

    	/**
    	 * The rating bar, chevron and chevron holder ids are 0, unlike the layout-backed ids
    	 * above.
    	 */
    	public int getRatingBarId()
		{
    		return 0;
    	}

		public int getThumbnailId() {
			return R.id.thumbnail;
		}

		public float getThumbnailWidth() {
			return DiscoveryApp.THUMBNAIL_WIDTH;
		}

		public float getThumbnailHeight() {
			return DiscoveryApp.THUMBNAIL_HEIGHT;
		}

		public boolean allowThumbnailClick() {
			return true;
		}

		public int getThumbnailOverlayId() {
			return R.id.thumbnail_overlay;
		}

		public int getChevronId() {
			return 0;
		}

		public int getChevronHolderId() {
			return 0;
		}
	}
}
