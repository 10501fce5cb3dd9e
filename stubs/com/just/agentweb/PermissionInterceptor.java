/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * sees a page's permission requests first.
 */
package com.just.agentweb;

public interface PermissionInterceptor {

    /** Returns true to take the request, so the page is not granted the permissions. */
    boolean intercept(String url, String[] permissions, String action);
}
