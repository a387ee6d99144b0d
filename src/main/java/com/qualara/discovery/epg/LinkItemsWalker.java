package com.qualara.discovery.epg;

import com.qualara.discovery.RhythmUtils;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;

/**
 * Yields the link items of a section at any depth, without their content elements.
 */
public class LinkItemsWalker extends ElementWalker {

	public LinkItemsWalker(Element root) {
		super(root);
	}

	@Override
	protected boolean includeElement(Element e) {
		// isLink alone decides; every element it rejects is skipped, whatever its depth.
		return RhythmUtils.isLink(e);
	}
}
