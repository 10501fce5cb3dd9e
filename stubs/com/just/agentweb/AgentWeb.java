/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * builds an android.webkit.WebView inside the given parent, hands it the app's clients and
 * settings, and loads, navigates and ends it.
 */
package com.just.agentweb;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class AgentWeb {

    /** How strictly the web view is locked down. */
    public enum SecurityType {
        /** File pages may not read other files or other origins. */
        STRICT_CHECK
    }

    private static final int DEFAULT_INDICATOR_COLOR = 0xFF2483D9;
    private static final int DEFAULT_INDICATOR_HEIGHT_DP = 2;

    private final WebView webView;
    private final FrameLayout frame;
    private final View indicator;
    private final View errorView;
    private final Builder builder;
    private final IAgentWebSettings<?> settings;
    private boolean mainFrameFailed;

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static Builder with(Fragment fragment) {
        return new Builder(fragment.requireActivity());
    }

    /** Creates the web view (or takes the given one) and puts it into the parent. */
    private AgentWeb(Builder builder) {
        this.builder = builder;
        Activity activity = builder.activity;
        webView = builder.webView != null ? builder.webView : new WebView(activity);
        settings = builder.settings != null ? builder.settings : new DefaultSettings();

        // The web view, the progress line on top of it and the error page over it share one frame,
        // which takes the parent's layout params.
        frame = new FrameLayout(activity);
        frame.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator = new View(activity);
        indicator.setBackgroundColor(builder.indicatorColor);
        indicator.setPivotX(0);
        indicator.setVisibility(View.GONE);
        int height = Math.round(builder.indicatorHeightDp * activity.getResources().getDisplayMetrics().density);
        frame.addView(indicator, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        if (builder.errorLayout != 0) {
            errorView = LayoutInflater.from(activity).inflate(builder.errorLayout, frame, false);
            errorView.setVisibility(View.GONE);
            errorView.setClickable(true);
            View reload = builder.errorClickId == -1 ? errorView : errorView.findViewById(builder.errorClickId);
            reload.setOnClickListener(v -> webView.reload());
            frame.addView(errorView);
        } else {
            // With no layout given, no error page is shown, whereas the library falls back to its
            // own built-in error page.
            errorView = null;
        }
        builder.parent.addView(frame, builder.index, builder.layoutParams);
    }

    /** Applies the settings object and the clients to the web view. */
    public AgentWeb ready() {
        settings.toSetting(webView);
        if (builder.securityType == SecurityType.STRICT_CHECK) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        WebViewClient webViewClient = builder.webViewClient != null ? builder.webViewClient : new WebViewClient();
        webViewClient.agentWeb = this;
        builder.webChromeClient.agentWeb = this;
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(builder.webChromeClient);
        return this;
    }

    /** Loads the first page; an empty URL loads nothing. */
    public AgentWeb go(String url) {
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return this;
    }

    public UrlLoader getUrlLoader() {
        return new UrlLoader(webView);
    }

    public WebCreator getWebCreator() {
        return new WebCreator(webView);
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle(webView, frame);
    }

    public IAgentWebSettings<?> getAgentWebSettings() {
        return settings;
    }

    /** Goes one page back when the web view can, and tells whether it did. */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Shows the error page over the web view and tells the UI controller. */
    void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
        mainFrameFailed = true;
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
        if (builder.uiController != null) {
            builder.uiController.onMainFrameError(view, errorCode, description, failingUrl);
        }
    }

    /** A page that finishes without a main frame error hides the error page again. */
    void onPageFinished() {
        if (!mainFrameFailed && errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        mainFrameFailed = false;
    }

    /** The progress line grows with the load and goes away when it is done. */
    void onProgressChanged(int newProgress) {
        if (newProgress < 100) {
            indicator.setScaleX(newProgress / 100f);
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.GONE);
        }
    }

    /** True when the permission interceptor takes the request, so it is not granted. */
    boolean interceptPermission(String url, String[] permissions, String action) {
        return builder.permissionInterceptor != null && builder.permissionInterceptor.intercept(url, permissions, action);
    }

    DefaultWebClient.OpenOtherPageWays getOpenOtherPageWays() {
        return builder.openOtherPageWays;
    }

    /** Collects the parts of an AgentWeb. */
    public static final class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private int index;
        private ViewGroup.LayoutParams layoutParams;
        private int indicatorColor;
        private int indicatorHeightDp;
        private IAgentWebSettings<?> settings;
        private WebView webView;
        private WebChromeClient webChromeClient;
        private WebViewClient webViewClient;
        private PermissionInterceptor permissionInterceptor;
        private SecurityType securityType;
        private int errorLayout;
        private int errorClickId;
        private AgentWebUIControllerImplBase uiController;
        private DefaultWebClient.OpenOtherPageWays openOtherPageWays;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        /** The web view goes into parent at index (-1: last) with these layout params. */
        public Builder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.index = index;
            this.layoutParams = layoutParams;
            return this;
        }

        /** A progress line of this colour, heightDp high, on top of the web view. */
        public Builder useDefaultIndicator(int color, int heightDp) {
            this.indicatorColor = color;
            this.indicatorHeightDp = heightDp;
            return this;
        }

        public Builder useDefaultIndicator() {
            return useDefaultIndicator(DEFAULT_INDICATOR_COLOR, DEFAULT_INDICATOR_HEIGHT_DP);
        }

        public Builder setAgentWebWebSettings(IAgentWebSettings<?> settings) {
            this.settings = settings;
            return this;
        }

        public Builder setWebView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        public Builder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public Builder setPermissionInterceptor(PermissionInterceptor permissionInterceptor) {
            this.permissionInterceptor = permissionInterceptor;
            return this;
        }

        public Builder setSecurityType(SecurityType securityType) {
            this.securityType = securityType;
            return this;
        }

        /**
         * Layout shown over the web view when the main frame fails. A click on the view with
         * clickId (-1: anywhere on it) reloads the page.
         */
        public Builder setMainFrameErrorView(int layout, int clickId) {
            this.errorLayout = layout;
            this.errorClickId = clickId;
            return this;
        }

        public Builder setAgentWebUIController(AgentWebUIControllerImplBase uiController) {
            this.uiController = uiController;
            return this;
        }

        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays openOtherPageWays) {
            this.openOtherPageWays = openOtherPageWays;
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }

    /** Settings used when none are given: JavaScript and DOM storage on. */
    private static final class DefaultSettings implements IAgentWebSettings<android.webkit.WebSettings> {
        private android.webkit.WebSettings webSettings;

        @Override
        public IAgentWebSettings toSetting(WebView webView) {
            webSettings = webView.getSettings();
            // The library's default settings also set cache mode, zoom and other options, but here
            // only these two are turned on.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            return this;
        }

        @Override
        public android.webkit.WebSettings getWebSettings() {
            return webSettings;
        }
    }
}
