package com.fendanex.godzilla.models;

/**
 * A video found among the resources a page loads (see video.ContentSearch). The link plays or
 * downloads it under the name; of what the inspection found out about it (referer, type, size,
 * user agent, HLS and muxing flags) nothing else is read, so only these two are kept.
 */
public class Video {
    private final String link;
    private final String name;

    public Video(String link, String name, String referer, String type, String size,
                 String userAgent, boolean m3u8, boolean muxing) {
        this.link = link;
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }
}
