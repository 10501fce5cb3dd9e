/*
 * Plugs into AgentWeb's settings hook: toSetting receives a WebView, writes fixed defaults and the
 * stored preferences onto its WebSettings, and keeps that object for getWebSettings. Preferences
 * are read from the app's private SharedPreferences file on every toSetting call. A web view
 * configured later therefore picks up the current values, while those already configured keep
 * theirs. getUserAgent turns two preferences into one of four fixed agent strings.
 */
package com.fendanex.godzilla.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.fendanex.godzilla.R;
import com.just.agentweb.IAgentWebSettings;

/**
 * The browser's web view settings: fixed browser defaults plus the stored text size, user agent,
 * no-pictures and location preferences.
 */
public class WebSettings implements IAgentWebSettings<android.webkit.WebSettings> {

    /** The mobile agent, the same one MainActivity sets when desktop mode is turned off. */
    private static final String UA_ANDROID = "Mozilla/5.0 (Linux; Android 9; INE-LX1) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/93.0.4577.62 Mobile Safari/537.36";
    /**
     * Mobile Safari agents, chosen by the "iphone" and "ipad" user-agent settings.
     */
    private static final String UA_IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) "
            + "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1";
    private static final String UA_IPAD = "Mozilla/5.0 (iPad; CPU OS 13_2_3 like Mac OS X) "
            + "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1";
    /** The desktop agent, the same one MainActivity sets when desktop mode is turned on. */
    private static final String UA_PC = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/80.0.3987.163 Safari/537.36";

    private final Context mCtx;
    /**
     * Null until toSetting has run; getWebSettings hands it back as is.
     */
    private android.webkit.WebSettings mWebSettings;

    public WebSettings(Context context) {
        this.mCtx = context;
    }

    @Override
    public IAgentWebSettings toSetting(WebView webView) {
        SharedPreferences sp = mCtx.getSharedPreferences(mCtx.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        mWebSettings.setDisplayZoomControls(false);
        // Together these honour a page's viewport meta tag and open wide pages zoomed out to fit
        // the screen width.
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        // Saved pages (.mht) are opened from their files.
        mWebSettings.setAllowFileAccess(true);
        // Pop-up windows reach the chrome client's onCreateWindow.
        mWebSettings.setSupportMultipleWindows(true);
        // Lets script open windows without a user gesture, so such pop-ups take the same
        // multi-window path.
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The text-size dialog stores a percentage from "200" down to "50".
        mWebSettings.setTextZoom(Integer.parseInt(sp.getString(mCtx.getString(R.string.pref_key_text_zoom_size), "100")));
        mWebSettings.setUserAgentString(getUserAgent(sp));
        // Only network images are blocked, the same switch MainActivity flips on open tabs.
        mWebSettings.setBlockNetworkImage(sp.getBoolean(mCtx.getString(R.string.pref_key_no_picture), false));
        // Location stays off until the preference is set to true.
        mWebSettings.setGeolocationEnabled(sp.getBoolean(mCtx.getString(R.string.pref_key_location_access), false));
        return this;
    }

    /**
     * Desktop mode (menu) wins over the user-agent setting; the setting's names match without
     * regard to case, as the settings screen matches them.
     */
    private String getUserAgent(SharedPreferences sp) {
        if (sp.getBoolean(mCtx.getString(R.string.pref_key_desktop), false)) {
            return UA_PC;
        }
        // So "iPhone" and "IPHONE" both pick UA_IPHONE, while the default "Android" and any
        // unrecognised name fall through to UA_ANDROID.
        switch (sp.getString(mCtx.getString(R.string.pref_key_user_agent), "Android").toLowerCase()) {
            case "iphone":
                return UA_IPHONE;
            case "ipad":
                return UA_IPAD;
            case "pc":
                return UA_PC;
            default:
                return UA_ANDROID;
        }
    }

    @Override
    public android.webkit.WebSettings getWebSettings() {
        return mWebSettings;
    }
}
