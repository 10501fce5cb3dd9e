/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * the settings object that AgentWeb applies to the web view it creates.
 */
package com.just.agentweb;

import android.webkit.WebView;

public interface IAgentWebSettings<T extends android.webkit.WebSettings> {

    /** Applies these settings to the given web view and returns this. */
    IAgentWebSettings toSetting(WebView webView);

    /** The web view's settings, once {@link #toSetting} has run. */
    T getWebSettings();
}
