/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * the web view client that apps extend. Besides android.webkit.WebViewClient's behaviour it
 * reports main frame errors and finished pages to its AgentWeb and, when that AgentWeb asks for
 * it, asks the user before a link leaves for another app.
 */
package com.just.agentweb;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.net.URISyntaxException;

public class WebViewClient extends android.webkit.WebViewClient {

    /** Set by the AgentWeb that hands this client to its web view. */
    AgentWeb agentWeb;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (agentWeb != null && agentWeb.getOpenOtherPageWays() == DefaultWebClient.OpenOtherPageWays.ASK
                && !url.startsWith("http://") && !url.startsWith("https://")) {
            new AlertDialog.Builder(view.getContext())
                    .setMessage("Open this link in another app?")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        try {
                            view.getContext().startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
                        } catch (URISyntaxException | ActivityNotFoundException ignored) {
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (agentWeb != null && request.isForMainFrame()) {
            agentWeb.onMainFrameError(view, error.getErrorCode(), String.valueOf(error.getDescription()),
                    request.getUrl().toString());
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (agentWeb != null) {
            agentWeb.onPageFinished();
        }
    }
}
