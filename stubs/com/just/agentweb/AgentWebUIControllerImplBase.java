/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * UI hooks that an AgentWeb calls on web view events.
 */
package com.just.agentweb;

import android.webkit.WebView;

public abstract class AgentWebUIControllerImplBase {

    /** Called when the main frame fails to load, after the error page (if any) is shown. */
    public abstract void onMainFrameError(WebView view, int errorCode, String description, String failingUrl);
}
