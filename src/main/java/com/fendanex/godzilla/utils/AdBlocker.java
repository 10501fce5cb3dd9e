/*
 * Decides whether a URL should be blocked by matching it against a set of lines downloaded from
 * listUrl. init fills the set on a background thread. isAd can therefore run before or during
 * loading; it then sees only the entries read so far and returns false for the rest.
 * createEmptyResource gives an empty text/plain WebResourceResponse to answer a blocked request.
 */
package com.fendanex.godzilla.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class AdBlocker {
    private static final Set<String> AD_HOSTS = Collections.synchronizedSet(new HashSet<>());
    /** Where the blocklist is read from: a setting, so a run can serve it from this machine. */
    public static String listUrl = "https://adlists.example/AdBlock/master/adblock.txt";

    public static void init(Context context) {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadAdblockTxt(context);
                } catch (IOException ex) {
                }
            }
        });
    }

    public static void loadAdblockTxt(Context context) throws IOException {
        URL url = new URL(listUrl);
        InputStream inputStream = url.openStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String line = "";

        // Each line is added verbatim, with no trimming or comment skipping, so only exact host
        // names or file names match.
        while ((line = bufferedReader.readLine()) != null) {
            AD_HOSTS.add(line);
        }

        bufferedReader.close();
        inputStreamReader.close();
        inputStream.close();
    }

    public static boolean isAd(String url) {
        Log.d("AD_HOST",AD_HOSTS.size()+"");

        boolean ad;
        try {
            ad = isAdHost(getHost(url)) || AD_HOSTS.contains(Uri.parse(url).getLastPathSegment());
        } catch (MalformedURLException e) {
            ad = false;
        }
        return ad;
    }

    // Checks the host and each of its parent domains against the list.
    private static boolean isAdHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        } else {
            int index = host.indexOf(".");
            // For ads.foo.com it tests ads.foo.com, then foo.com, then stops at com, which has no
            // dot. A host with no dot never matches.
            return index >= 0 && (AD_HOSTS.contains(host) || index + 1 < host.length() && isAdHost(host.substring(index + 1)));
        }
    }

    public static String getHost(String url) throws MalformedURLException {
        return new URL(url).getHost();
    }

    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }
}
