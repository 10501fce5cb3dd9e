/*
 * Fetches completions over HTTP. getSuggestions appends the encoded query to the static
 * suggestUrl, reads the whole body, decodes it with the charset that charsetOf finds in
 * Content-Type, and returns the strings from the array's second element. Connection, timeout and
 * parse errors reach the caller as IOException or JSONException.
 */
package com.fendanex.godzilla.utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Search suggestions from the suggestion service, which answers in the OpenSearch form
 * ["query", ["suggestion 1", "suggestion 2", ...]]. Blocking: call it off the main thread.
 */
public class SuggestGoogle {

    /**
     * The service address; the URL-encoded query is appended to it. A run may point it elsewhere,
     * e.g. at a local server.
     */
    public static String suggestUrl = "https://suggestqueries.google.com/complete/search?client=firefox&q=";

    public List<String> getSuggestions(String query) throws IOException, JSONException {
        // URLEncoder uses form encoding, so "new york" is sent as "new+york".
        URL url = new URL(suggestUrl + URLEncoder.encode(query, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting and reading each wait at most five seconds; a slow server raises
        // SocketTimeoutException, which is an IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        String body;
        try {
            // getInputStream throws for an error status such as 404, so only a successful body is
            // read.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            body = out.toString(charsetOf(connection.getContentType()));
        } finally {
            connection.disconnect();
        }

        List<String> suggestions = new ArrayList<>();
        // Element 0 echoes the query and element 1 holds the suggestions:
        // ["cat",["cats","catfish"]] returns cats and catfish.
        JSONArray list = new JSONArray(body).getJSONArray(1);
        for (int i = 0; i < list.length(); i++) {
            suggestions.add(list.getString(i));
        }
        return suggestions;
    }

    // The charset named in a Content-Type header such as "text/javascript; charset=ISO-8859-1",
    // UTF-8 when none is named.
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                // Lower-casing lets "Charset=" match too. For charset="ISO-8859-1" the quotes are
                // stripped, leaving ISO-8859-1.
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return "UTF-8";
    }
}
