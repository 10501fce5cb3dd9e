/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * gives access to an AgentWeb's web view.
 */
package com.just.agentweb;

import android.webkit.WebView;

public class WebCreator {

    private final WebView webView;

    WebCreator(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
