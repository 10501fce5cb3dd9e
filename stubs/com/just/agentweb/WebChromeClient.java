/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * the chrome client that apps extend. Besides android.webkit.WebChromeClient's behaviour it
 * drives its AgentWeb's progress line and answers location requests through its permission
 * interceptor.
 */
package com.just.agentweb;

import android.Manifest;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

public class WebChromeClient extends android.webkit.WebChromeClient {

    /** Set by the AgentWeb that hands this client to its web view. */
    AgentWeb agentWeb;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        agentWeb.onProgressChanged(newProgress);
    }

    /** A page may use the location unless the permission interceptor takes the request. */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        boolean intercepted = agentWeb.interceptPermission(origin,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, "location");
        callback.invoke(origin, !intercepted, false);
    }
}
