package com.fendanex.godzilla.models;

/**
 * A video found among the resources a page loads (see video.ContentSearch). The link plays or
 * downloads it; the referer, user agent and flags say how it was fetched.
 */
public class Video {
    private final String link;
    private final String name;
    private final String referer;
    private final String type;
    private final String size;
    private final String userAgent;
    /** True for an HLS playlist (m3u8) rather than a single file. */
    private final boolean m3u8;
    /** True when the pieces must be joined into one file to be saved. */
    private final boolean muxing;

    public Video(String link, String name, String referer, String type, String size,
                 String userAgent, boolean m3u8, boolean muxing) {
        this.link = link;
        this.name = name;
        this.referer = referer;
        this.type = type;
        this.size = size;
        this.userAgent = userAgent;
        this.m3u8 = m3u8;
        this.muxing = muxing;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }
}
