/*
 * Keeps only two final fields, link and name, so an instance never changes once built; getLink and
 * getName are all it exposes.
 */
package com.fendanex.godzilla.models;

/**
 * A video found among the resources a page loads (see video.ContentSearch): the link plays or
 * downloads it under the name. The other details that the constructor takes are not read.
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
