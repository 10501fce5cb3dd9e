package com.fendanex.godzilla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;

import com.fendanex.godzilla.utils.AdBlocker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** J14 ad blocking, J16 image long press, J17 file chooser, J18 share, J19 translate and inspect, J20 picture-in-picture. */
public class PageToolsTest extends AppTestCase {

    private static final String PAGE = "http://site.test/page";

    @Test
    public void adBlockingEmptiesListedHostsUntilSwitchedOff() throws Exception {
        AdBlocker.listUrl = serve("text/plain", "ads.test\n") + "/adblock.txt";
        MainActivity activity = launch(viewIntent(PAGE));
        WebView web = webView(tab(activity));
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // the list arrives in the background: ask with a fresh URL each time (answers are cached)
        WebResourceResponse blocked = null;
        for (int i = 0; i < 50 && blocked == null; i++) {
            Thread.sleep(100);
            blocked = client.shouldInterceptRequest(web, request("http://ads.test/probe" + i));
        }
        assertNotNull(blocked);
        WebResourceResponse sub = client.shouldInterceptRequest(web, request("http://cdn.ads.test/banner.js"));
        assertEquals(-1, sub.getData().read());
        assertNull(client.shouldInterceptRequest(web, request("http://site.test/app.js")));

        tapMenu(activity, 3); // settings
        activity.findViewById(R.id.ad_block_switch).performClick();
        idle();
        assertNull(client.shouldInterceptRequest(web, request("http://ads.test/after.js")));
    }

    @Test
    public void longPressOnImageViewsOrSavesIt() throws Exception {
        String image = serve("image/png", new byte[]{1, 2, 3, 4, 5}) + "/cat.png";
        MainActivity activity = launch(viewIntent(PAGE));
        WebView web = webView(tab(activity));

        PopupWindow popup = longPressImage(web, image);
        popup.getContentView().findViewById(R.id.popup_view_img).performClick();
        assertEquals(image, shadowOf(web).getLastLoadedUrl());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPressImage(web, image).getContentView().findViewById(R.id.popup_save_img).performClick();
        DialogFragment sheet = null;
        for (int i = 0; i < 50 && sheet == null; i++) {
            Thread.sleep(100);
            idle();
            sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dl_confirm");
        }
        assertNotNull(sheet);
        assertEquals(5L, sheet.requireArguments().getLong("contentLength"));
        assertEquals(activity.getString(R.string.dl_start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileInputGetsThePickedFileOrNoneOnCancel() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity activity = launch(viewIntent(PAGE));
        WebView web = webView(tab(activity));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> page = received::add;

        assertTrue(chrome.onShowFileChooser(web, page, imageInput()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        assertTrue(chrome.onShowFileChooser(web, page, imageInput()));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }

    @Test
    public void shareSendsThePageUrlOrTheAppTextAtHome() {
        MainActivity activity = launch(viewIntent(PAGE));
        renderPage(tab(activity), PAGE, "Page");
        tapToolbox(activity, 0);
        assertEquals(PAGE, sharedText(activity));

        activity.findViewById(R.id.rl_bt_home).performClick();
        idle();
        tapToolbox(activity, 0);
        assertTrue(sharedText(activity).startsWith(activity.getString(R.string.share_text) + " "));
    }

    @Test
    public void translateAndInspectInjectTheirScripts() {
        MainActivity activity = launch(viewIntent(PAGE));
        renderPage(tab(activity), PAGE, "Page");
        WebView web = webView(tab(activity));
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, PAGE, false);
        assertTrue(CookieManager.getInstance().getCookie(PAGE)
                .contains("googtrans=/auto/" + Locale.getDefault().getLanguage()));

        tapToolbox(activity, 5);
        String translate = shadowOf(web).getLastLoadedUrl();
        assertTrue(translate.startsWith("javascript:(function() {"));
        assertTrue(translate.contains("__translate_element"));

        tapToolbox(activity, 4);
        String inspect = shadowOf(web).getLastLoadedUrl();
        assertTrue(inspect.startsWith("javascript:"));
        assertTrue(inspect.contains("eruda.init()"));
    }

    @Test
    public void leavingWhileAVideoPlaysEntersPictureInPicture() throws Exception {
        MainActivity activity = launch(viewIntent(PAGE));
        renderPage(tab(activity), PAGE, "Video");
        activity.onUserLeaveHint();
        assertFalse(activity.isInPictureInPictureMode());

        Object browser = shadowOf(webView(tab(activity))).getJavascriptInterface("browser");
        Method video = browser.getClass().getMethod("video", int.class, boolean.class);
        video.setAccessible(true);
        video.invoke(browser, 0, true);
        activity.onUserLeaveHint();
        assertTrue(activity.isInPictureInPictureMode());
    }

    private static Intent viewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static PopupWindow longPressImage(WebView web, String image) {
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        // the renderer hands a long press on page content to the view's long-click listener
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    /** Opens the bottom menu from the list button and taps an item of the main grid. */
    private static GridView tapMenu(MainActivity activity, int position) {
        activity.findViewById(R.id.rl_bt_list).performClick();
        idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).requireDialog();
        GridView grid = dialog.findViewById(R.id.bt_menu_grid);
        tap(grid, position);
        return grid;
    }

    private static void tapToolbox(MainActivity activity, int position) {
        tap(tapMenu(activity, 8), position);
    }

    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    private static String sharedText(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static WebChromeClient.FileChooserParams imageInput() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
