/*
 * Inspects a single resource on its own thread, using a HEAD request that sends the WebView's
 * default user agent and the page as referer. It reads only the content type and length, then
 * calls the resource a video when the type starts with video/ and an HLS playlist when the type or
 * URL says m3u8. Subclasses get the callbacks in a fixed order: onStartInspectingURL first,
 * onVideoFound at most once, and onFinishedInspectingURL last on every path. All of them run on
 * this worker thread, so any view work in them has to be posted to the main thread.
 */
package com.fendanex.godzilla.video;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Inspects one resource that a page loads, off the main thread: its headers are asked for, and a
 * video (Content-Type video/*) or an HLS playlist (an m3u8 type or ".m3u8" in the URL) is reported
 * through {@link #onVideoFound}. Start it with {@link #start()}.
 */
public abstract class ContentSearch extends Thread {
    private final Context context;
    private final String url;
    private final String page;
    private final String title;

    /**
     * @param url   the resource's URL
     * @param page  the URL of the page that loads it, sent as the referer
     * @param title the page's title, used as the video's name
     */
    public ContentSearch(Context context, String url, String page, String title) {
        this.context = context;
        this.url = url;
        this.page = page;
        this.title = title;
    }

    public abstract void onStartInspectingURL();

    /**
     * @param finished true when the resource's headers were read, false when it could not be asked
     */
    public abstract void onFinishedInspectingURL(boolean finished);

    /**
     * @param size    the length as shown to a person, or null when the server does not tell it
     * @param m3u8    true for an HLS playlist
     * @param muxing  true when the pieces must be joined into one file to be saved (HLS)
     */
    public abstract void onVideoFound(String size, String type, String name, String link,
                                      String referer, boolean m3u8, String userAgent, boolean muxing);

    @Override
    public void run() {
        // Called on the worker thread before any network access.
        onStartInspectingURL();
        // Stays false for anything other than an http(s) connection. A file URL opens a non-HTTP
        // connection, and an unparsable URL throws a MalformedURLException, which is caught below.
        boolean finished = false;
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(url).openConnection();
            // Only http(s) resources have headers to ask for.
            if (urlConnection instanceof HttpURLConnection) {
                connection = (HttpURLConnection) urlConnection;
                // The same user agent is later passed to onVideoFound together with the referer,
                // so the found link carries the headers it was asked with.
                String userAgent = WebSettings.getDefaultUserAgent(context);
                // HEAD asks for the headers only, so a large video is not downloaded just to be
                // classified.
                connection.setRequestMethod("HEAD");
                connection.setRequestProperty("User-Agent", userAgent);
                if (page != null) {
                    connection.setRequestProperty("Referer", page);
                }
                connection.connect();
                String type = connection.getContentType();
                // -1 when the server sends no Content-Length.
                long length = connection.getContentLengthLong();
                // Set as soon as the headers are in, so a resource that turns out not to be a
                // video still finishes with true.
                finished = true;

                String lowerType = type == null ? "" : type.toLowerCase(Locale.ROOT);
                boolean m3u8 = lowerType.contains("mpegurl") || url.toLowerCase(Locale.ROOT).contains(".m3u8");
                if (lowerType.startsWith("video/") || m3u8) {
                    // An unknown length (-1) gives a null size instead of a formatted string.
                    String size = length >= 0 ? Formatter.formatFileSize(context, length) : null;
                    // m3u8 fills both the playlist flag and muxing, because HLS is the only case
                    // whose pieces need joining.
                    onVideoFound(size, type, title, url, page, m3u8, userAgent, m3u8);
                }
            }
        } catch (IOException e) {
            // A failed request is only logged. The finally block still reports false.
            Log.d("ContentSearch", "not inspected: " + url + " (" + e + ")");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // In finally, so listeners always hear the end once, even when the request failed.
            onFinishedInspectingURL(finished);
        }
    }
}
