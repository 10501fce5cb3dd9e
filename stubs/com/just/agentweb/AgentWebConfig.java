/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * app-wide cookie and cache calls, handed on to android.webkit.
 */
package com.just.agentweb;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

public final class AgentWebConfig {

    private AgentWebConfig() {
    }

    /** Stores the cookie for the URL and writes the cookie store out. */
    public static void syncCookie(String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, cookie);
        cookieManager.flush();
    }

    public static void removeAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /** Deletes the web cache, memory and disk files; it is shared by all of the app's web views. */
    public static void clearDiskCache(Context context) {
        new WebView(context).clearCache(true);
    }
}
