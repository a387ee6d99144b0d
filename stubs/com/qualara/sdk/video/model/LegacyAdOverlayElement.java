/*
 * Stand-in for the ad SDK (com.qualara.sdk.video.model), written from the app's calls: one button
 * of an in-video ad overlay (open a web page, call a number, or show info).
 */
package com.qualara.sdk.video.model;

public class LegacyAdOverlayElement {
    public enum Type {
        url, call, info
    }

    public Type type;
    /** The web address or phone number. */
    public String action;
}
