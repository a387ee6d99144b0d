/*
 * Stand-in for the ad SDK (com.qualara.sdk.video.model), written from the app's calls: an in-video
 * ad with its overlay.
 */
package com.qualara.sdk.video.model;

import java.util.ArrayList;
import java.util.List;

public class AdMedia {
    private final String id;
    private String overlayUrl;
    private final List<LegacyAdOverlayElement> elements = new ArrayList<LegacyAdOverlayElement>();

    /** The media and click addresses and the duration are not needed by this stand-in. */
    public AdMedia(String id, String mediaUrl, String clickUrl, int duration) {
        this.id = id;
    }

    public void setOverlayUrl(String overlayUrl) {
        this.overlayUrl = overlayUrl;
    }

    public void addElement(LegacyAdOverlayElement element) {
        elements.add(element);
    }

    public List<LegacyAdOverlayElement> getElements() {
        return elements;
    }
}
