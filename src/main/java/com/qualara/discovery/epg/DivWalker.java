package com.qualara.discovery.epg;

import com.qualara.discovery.RhythmUtils;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;

/**
 * Yields the div elements at any depth, e.g. the share templates of the "androidshare" section.
 */
public class DivWalker extends ElementWalker {

	public DivWalker(Element root) {
		super(root);
	}

	@Override
	protected boolean includeElement(Element e) {
		// Only the element name is compared, so every div counts, whatever its attributes.
		return RhythmUtils.ELEMENT_DIV.equals(e.getElementName());
	}
}
