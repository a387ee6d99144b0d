package com.qualara.discovery.epg;

import com.qualara.discovery.RhythmUtils;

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
		// a link without content would throw in isLinkVideo
		boolean playable = RhythmUtils.isLink(e) ? !e.getContentEntities().isEmpty() : RhythmUtils.isContent(e) && getDepth() == 1;
		// Depth 1 is the root's children; content nested deeper is not yielded on its own.
		return playable && RhythmUtils.isLinkVideo(e);
	}
}
