/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * how links that leave for another app are handled (see WebViewClient).
 */
package com.just.agentweb;

public final class DefaultWebClient {

    private DefaultWebClient() {
    }

    /**
     * Only ASK is defined in this stub; AgentWeb's enum also has DERECT and DISALLOW.
     */
    public enum OpenOtherPageWays {
        /** Ask the user before opening another app. */
        ASK
    }
}
