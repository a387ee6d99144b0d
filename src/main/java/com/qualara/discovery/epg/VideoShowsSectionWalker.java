package com.qualara.discovery.epg;

import com.qualara.discovery.DiscoveryConstants;
import com.qualara.discovery.RhythmUtils;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;

/**
 * Yields the show sections of the guide index: the sections directly below a section whose alias
 * is "Shows".
 */
public class VideoShowsSectionWalker extends ElementWalker {
	/** Depth of the "Shows" section being walked, 0 when outside one. */
	private int showsDepth;

	public VideoShowsSectionWalker(Element root) {
		super(root);
	}

	@Override
	public void reset() {
		super.reset();
		// A reused walker must forget the Shows section of the last walk.
		showsDepth = 0;
	}

	@Override
	protected boolean includeElement(Element e) {
		int depth = getDepth();
		// Reaching the depth of the Shows section or above means the walk has left it.
		if (depth <= showsDepth) {
			showsDepth = 0;
		}
		if (!RhythmUtils.ELEMENT_SECTION.equals(e.getElementName())) {
			return false;
		}
		if (DiscoveryConstants.ALIAS_SHOWS.equals(e.getStringAttribute(RhythmUtils.ATTR_ALIAS))) {
			showsDepth = depth;
			return false;
		}
		// Example: with Shows at depth 2, sections at depth 3 are yielded and deeper ones are not.
		return showsDepth > 0 && depth == showsDepth + 1;
	}
}
