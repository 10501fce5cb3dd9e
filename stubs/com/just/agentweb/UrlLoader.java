/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * loads URLs into an AgentWeb's web view.
 */
package com.just.agentweb;

import android.webkit.WebView;

public class UrlLoader {

    private final WebView webView;

    UrlLoader(WebView webView) {
        this.webView = webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
