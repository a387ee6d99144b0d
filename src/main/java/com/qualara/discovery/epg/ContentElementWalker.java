package com.qualara.discovery.epg;

import com.qualara.discovery.RhythmUtils;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;

/**
 * Yields the content elements at any depth, e.g. of a favorites playlist or a search result.
 */
public class ContentElementWalker extends ElementWalker {

	/**
	 * Walks the whole tree below root; only content elements are yielded.
	 */
	public ContentElementWalker(Element root) {
		super(root);
	}

	@Override
	protected boolean includeElement(Element e) {
		return RhythmUtils.isContent(e);
	}
}
