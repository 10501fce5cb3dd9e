/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * passes the host's lifecycle on to an AgentWeb's web view.
 */
package com.just.agentweb;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class WebLifeCycle {

    private final WebView webView;
    private final View frame;

    WebLifeCycle(WebView webView, View frame) {
        this.webView = webView;
        this.frame = frame;
    }

    public void onResume() {
        webView.onResume();
    }

    /** Stops the web view, takes it off the screen and frees it. */
    public void onDestroy() {
        webView.stopLoading();
        if (frame.getParent() != null) {
            ((ViewGroup) frame.getParent()).removeView(frame);
        }
        webView.destroy();
    }
}
