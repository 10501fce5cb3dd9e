/*
 * Drives the browser's page features through Robolectric shadows. Each test launches MainActivity
 * on a page, takes the tab's WebView with its installed WebViewClient or WebChromeClient, and
 * calls their callbacks directly, as the renderer would. Results are read back from shadows: the
 * last loaded URL, the next started activity, the latest toast and the intercepted responses.
 * Background work such as the list download, permission checks and fragment transactions must be
 * waited out with waitFor or idle before any assertion. The static helpers play a long press on an
 * image, pull the shared text out of a chooser and build fake file chooser parameters.
 */
package com.fendanex.godzilla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.fendanex.godzilla.utils.AdBlocker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Ad blocking, image long press, file chooser, share, translate and inspect, picture-in-picture. */
public class PageToolsTest extends AppTestCase {

    /**
     * Page every test opens. Its host, site.test, is not on the block list, so its own requests
     * must pass through unfiltered.
     */
    private static final String PAGE = "http://site.test/page";

    @Test
    public void adBlockingEmptiesListedHostsUntilSwitchedOff() throws Exception {
        // The block list is served locally and holds one host line. It is set before launch
        // because the test then waits for the list that the running activity fetches.
        AdBlocker.listUrl = serve("text/plain", "ads.test\n") + "/adblock.txt";
        MainActivity activity = launch(PAGE);
        WebView web = webView(tab(activity));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // the list arrives in the background: ask with a fresh URL each time (answers are cached)
        int[] probe = {0};
        // The counter is an array so the lambda can change it. A null answer means not blocked
        // yet; the first non-null one shows the list has arrived.
        waitFor(() -> client.shouldInterceptRequest(web, request("http://ads.test/probe" + probe[0]++, false)) != null);
        WebResourceResponse sub = client.shouldInterceptRequest(web, request("http://cdn.ads.test/banner.js", false));
        assertEquals(-1, sub.getData().read());
        // A null answer lets the WebView load the request normally.
        assertNull(client.shouldInterceptRequest(web, request("http://site.test/app.js", false)));

        // Clicking the settings switch turns blocking off. idle lets the change apply before the
        // next request, which uses a new URL so that no cached answer is reused.
        settings(activity).findViewById(R.id.ad_block_switch).performClick();
        idle();
        assertNull(client.shouldInterceptRequest(web, request("http://ads.test/after.js", false)));
    }

    @Test
    public void longPressOnImageViewsOrSavesIt() throws Exception {
        // A five-byte body served as a PNG. Its length reappears later as the download sheet's
        // contentLength.
        String image = serve("image/png", new byte[]{1, 2, 3, 4, 5}) + "/cat.png";
        MainActivity activity = launch(PAGE);
        WebView web = webView(tab(activity));

        // View in the popup loads the image address itself into the same WebView.
        longPressImage(web, image).findViewById(R.id.popup_view_img).performClick();
        assertEquals(image, shadowOf(web).getLastLoadedUrl());

        // Saving needs the storage permission. With it granted, the save button leads on to the
        // dl_confirm sheet.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPressImage(web, image).findViewById(R.id.popup_save_img).performClick();
        // The sheet appears only after background work, hence waitFor rather than a single idle.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dl_confirm") != null);
        DialogFragment sheet = fragment(activity, "dl_confirm");
        // 5L matches the five bytes served above.
        assertEquals(5L, sheet.requireArguments().getLong("contentLength"));
        assertEquals(activity.getString(R.string.dl_start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileInputGetsThePickedFileOrNoneOnCancel() throws Exception {
        // Both permissions are granted before launch, because the last part of this test expects
        // camera capture intents and a writable photo file.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity activity = launch(PAGE);
        WebView web = webView(tab(activity));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        // Every answer the page gets is appended in order, so received.get(i) is the reply to the
        // i-th chooser opened.
        ValueCallback<Uri[]> page = received::add;

        // Returning true tells the WebView that the app keeps the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(web, page, input("image/*")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser wrapping a GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A result with data reaches the page as a one-element array holding the picked URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        assertTrue(chrome.onShowFileChooser(web, page, input("image/*")));
        // A cancel still answers the callback, with null. The second list entry proves the page
        // was answered and not left waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));

        // An input that takes any file offers the photo and the video camera; a photo taken reaches the page.
        for (String capture : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            // Registers a fake camera app for each capture action, so package manager queries for
            // that action resolve to an app.
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera.app";
            camera.activityInfo.name = capture;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(capture), camera);
        }
        assertTrue(chrome.onShowFileChooser(web, page, input("*/*")));
        chooser = shadowOf(activity).getNextStartedActivity();
        Intent[] cameras = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(2, cameras.length);
        // The first initial intent is the photo capture. It carries the output URI the photo
        // should be written to.
        Uri photo = cameras[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes bytes to that path as the camera would. The result intent below has no data, so
        // the page can only get this file.
        Files.write(Paths.get(photo.getPath()), new byte[]{1, 2, 3});
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        // With an empty result, the photo file arrives as the third answer, compared by path.
        assertEquals(photo.getPath(), received.get(2)[0].getPath());
    }

    @Test
    public void shareSendsThePageUrlOrTheAppTextAtHome() {
        MainActivity activity = openPage(PAGE, "Page");
        menu(activity, TOOLBOX, SHARE);
        // On a page, the shared text is exactly the page URL.
        assertEquals(PAGE, sharedText(activity));

        // The home button takes the tab back to the home screen. After idle, no page URL is left
        // to share.
        tab(activity).requireView().findViewById(R.id.rl_bt_home).performClick();
        idle();
        menu(activity, TOOLBOX, SHARE);
        // At home the text is the app's share_text, then a space, then whatever follows it.
        assertTrue(sharedText(activity).startsWith(activity.getString(R.string.share_text) + " "));
    }

    @Test
    public void translateAndInspectInjectTheirScripts() {
        MainActivity activity = openPage(PAGE, "Page");
        WebView web = webView(tab(activity));
        // Calling the history callback as a navigation would leaves the page with a googtrans
        // cookie set from auto to the device's language.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, PAGE, false);
        assertTrue(CookieManager.getInstance().getCookie(PAGE)
                .contains("googtrans=/auto/" + Locale.getDefault().getLanguage()));

        // Translate runs by loading a javascript: URL, so the last loaded URL holds the injected
        // script.
        menu(activity, TOOLBOX, TRANSLATE);
        String translate = shadowOf(web).getLastLoadedUrl();
        assertTrue(translate.startsWith("javascript:(function() {"));
        assertTrue(translate.contains("__translate_element"));

        // Inspect injects a script in the same way, one that calls eruda.init().
        menu(activity, TOOLBOX, INSPECT);
        String inspect = shadowOf(web).getLastLoadedUrl();
        assertTrue(inspect.startsWith("javascript:"));
        assertTrue(inspect.contains("eruda.init()"));
    }

    @Test
    public void leavingWhileAVideoPlaysEntersPictureInPicture() throws Exception {
        MainActivity activity = openPage(PAGE, "Video");
        activity.onUserLeaveHint();
        // With no video playing, leaving the app does not enter picture-in-picture.
        assertFalse(activity.isInPictureInPictureMode());

        // The page's JavaScript bridge is registered under the name browser. The test calls its
        // video method by reflection, as page script would.
        Object browser = shadowOf(webView(tab(activity))).getJavascriptInterface("browser");
        Method video = browser.getClass().getMethod("video", int.class, boolean.class);
        // setAccessible lets reflection call a public method even when the bridge's class itself
        // is not accessible from here.
        video.setAccessible(true);
        // With true as the second argument, the next leave hint enters picture-in-picture.
        video.invoke(browser, 0, true);
        activity.onUserLeaveHint();
        assertTrue(activity.isInPictureInPictureMode());
    }

    /** Plays a long press on an image of the page; returns the popup it opens. */
    private static View longPressImage(WebView web, String image) {
        // A down event at (200, 400) comes first, as it would with a real touch before a long
        // press.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
        // The hit test result places an image with this address under the touch; the long-click
        // listener reads it.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        // the renderer hands a long press on page content to the view's long-click listener
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        // Returns the content of the popup, whose buttons the tests click.
        return popup();
    }

    private static String sharedText(MainActivity activity) {
        // Takes the next started activity, so each call uses up one intent. It must be an
        // ACTION_CHOOSER; the EXTRA_TEXT of the intent it wraps is returned.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static WebChromeClient.FileChooserParams input(String type) {
        // Single-file open mode, one accept type and no capture. createIntent returns null, so any
        // intent the tests see was built by the app itself.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
