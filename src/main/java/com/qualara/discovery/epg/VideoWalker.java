package com.qualara.discovery.epg;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;

/**
 * Yields the playable items of a section in play order: video link items at any depth, and video
 * content elements directly below the root (as in favorites and search results).
 */
public class VideoWalker extends ElementWalker {

	public VideoWalker(Element root) {
		super(root);
	}

	@Override
	protected boolean includeElement(Element e) {
		Element content = null;
		if ("link_item".equals(e.getElementName())) {
			if (!e.getContentEntities().isEmpty()) {
				content = (Element) e.getContentEntities().get(0);
			}
		} else if ("content".equals(e.getElementName()) && getDepth() == 1) {
			content = e;
		}
		return content != null && "video".equals(content.getStringAttribute("mediaType"));
	}
}
