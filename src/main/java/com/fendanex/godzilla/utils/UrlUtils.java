/*
 * Sorts text typed in the address bar into addresses and search words, and prepares each for
 * loading. isUrl checks the trimmed text against two anchored patterns, one for http(s) links and
 * one for bare host names, IPv4 addresses and localhost. checkUrl then gives a bare address a
 * scheme, and search words are appended to the prefix from getSearchUrl. getDomainName reads the
 * host from a full URL, so it needs text that already carries a scheme.
 */
package com.fendanex.godzilla.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Tells addresses from search words, completes addresses and builds search URLs for the engines of
 * the search-engine picker.
 */
public class UrlUtils {

    /**
     * An address typed without a scheme: a host name with a dot and a letter-only top-level domain
     * ("example.com"), an IPv4 address or localhost, then an optional port and path.
     */
    private static final Pattern WEB_ADDRESS = Pattern.compile(
            "^(localhost"
                    + "|\\d{1,3}(\\.\\d{1,3}){3}"
                    + "|([\\p{L}\\p{N}]([\\p{L}\\p{N}-]*[\\p{L}\\p{N}])?\\.)+\\p{L}{2,63})"
                    + "(:\\d{1,5})?"
                    + "([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * An http or https address: a host without spaces after the scheme, then optionally a path,
     * query or fragment, which may hold spaces (a typed address, or a search URL kept in input
     * history before the address bar encoded the words).
     */
    private static final Pattern WITH_SCHEME = Pattern.compile("^https?://[^\\s/?#]+([/?#].*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Any "scheme://" prefix.
     */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");

    /**
     * True for a web address with or without an http(s) scheme, e.g. "example.com",
     * "http://a.b/c", "https://www.google.com/search?q=red fox" or "192.168.1.1:8080". Other text
     * with spaces is not an address.
     */
    public static boolean isUrl(String url) {
        // Null and empty text are never addresses.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Trimmed because both patterns are anchored at start and end, so a stray space would make
        // "example.com " fail.
        String text = url.trim();
        return WITH_SCHEME.matcher(text).matches() || WEB_ADDRESS.matcher(text).matches();
    }

    /**
     * Trims the address and puts "http://" before it when it has no scheme, e.g. "example.com"
     * becomes "http://example.com". Sites that serve https redirect there themselves.
     */
    public static String checkUrl(String url) {
        // The url must not be null, since it is trimmed before anything else.
        String text = url.trim();
        if (SCHEME.matcher(text).matches()) {
            return text;
        }
        return "http://" + text;
    }

    /**
     * The search URL prefix of the engine named as stored by the picker or the settings list
     * ("Google", "Bing", "Yahoo", "DuckDuckGo", "Baidu", "Yandex"), in any case. The search words
     * are appended to it. Unknown names give Google.
     */
    public static String getSearchUrl(String engine) {
        // Locale.ROOT keeps the lowercasing the same on every device. Under a Turkish locale
        // "BING" would otherwise not become "bing". The engine name must not be null.
        switch (engine.toLowerCase(Locale.ROOT)) {
            case "bing":
                return "https://www.bing.com/search?q=";
            case "yahoo":
                return "https://search.yahoo.com/search?p=";
            case "duckduckgo":
                return "https://duckduckgo.com/?q=";
            case "baidu":
                return "https://www.baidu.com/s?wd=";
            case "yandex":
                return "https://yandex.com/search/?text=";
            // "google" shares the default branch, so an unknown or misspelt name also searches
            // Google.
            case "google":
            default:
                return "https://www.google.com/search?q=";
        }
    }

    /**
     * The host of the URL, e.g. "www.example.com" for "https://www.example.com/a?b=c", or null when
     * it has none.
     */
    public static String getDomainName(String url) {
        // Uri.parse does not validate. Text without "//", such as "example.com", parses as a
        // relative URI with no authority, so the host comes back null. Pass text that went through
        // checkUrl.
        return Uri.parse(url).getHost();
    }
}
