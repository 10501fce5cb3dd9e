package com.fendanex.godzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fendanex.godzilla.fragments.BrowserFragment;
import com.fendanex.godzilla.fragments.PopupSettingsDialogFragment;
import com.fendanex.godzilla.models.History;

import org.junit.After;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/** J9-J13 page modes from the bottom menu and pop-ups, J35 the settings screen, J36 settings.WebSettings. */
public class ModesSettingsTest extends AppTestCase {

    private static final String PAGE = "https://example.com/page";
    private static final int MENU_SETTINGS = 3, MENU_NIGHT = 4, MENU_INCOGNITO = 5, MENU_DESKTOP = 6, MENU_FULL = 7;

    @After
    public void dayAgain() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void nightModeIsStoredRestylesEveryTabAndInjectsDarkSiteCss() throws Exception {
        prefs().edit().putBoolean("night_site", true).apply();
        MainActivity activity = launch(viewIntent());
        BrowserFragment first = tab(activity);
        secondPageTab(activity);
        BrowserFragment second = tab(activity);
        WebView view = webView(second);
        String page = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 50);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        menu(activity, MENU_NIGHT);
        assertTrue(prefs().getBoolean("night_mode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(activity.getColor(R.color.main_bg_night), activity.getWindow().getStatusBarColor());
        for (BrowserFragment fragment : new BrowserFragment[]{first, second}) {
            assertEquals(activity.getColor(R.color.white), titleColor(fragment));
        }
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 50);
        String injected = shadowOf(view).getLastLoadedUrl();
        assertTrue(injected.startsWith("javascript:"));
        assertTrue(injected.contains(Base64.encodeToString(raw(R.raw.night), Base64.NO_WRAP)));

        menu(activity, MENU_NIGHT);
        assertFalse(prefs().getBoolean("night_mode", true));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(android.graphics.Color.WHITE, activity.getWindow().getStatusBarColor());
        for (BrowserFragment fragment : new BrowserFragment[]{first, second}) {
            assertEquals(activity.getColor(R.color.black), titleColor(fragment));
        }
    }

    @Test
    public void incognitoTogglesWithToastAndTabIconAndSavesNoHistory() {
        MainActivity activity = launch(viewIntent());
        menu(activity, MENU_INCOGNITO);
        assertEquals(activity.getString(R.string.incognito_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_incognito_tabs, tabsIcon(activity));
        renderPage(tab(activity), PAGE, "Page");
        assertEquals(0, LitePal.findAll(History.class).size());

        menu(activity, MENU_INCOGNITO);
        assertEquals(activity.getString(R.string.incognito_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_tabs, tabsIcon(activity));
        renderPage(tab(activity), PAGE, "Page");
        assertEquals(1, LitePal.findAll(History.class).size());
    }

    @Test
    public void desktopModeSwitchesEveryTabsAgentAndReloadsTheCurrentPage() {
        MainActivity activity = launch(viewIntent());
        WebView first = webView(tab(activity));
        secondPageTab(activity);
        WebView second = webView(tab(activity));

        menu(activity, MENU_DESKTOP);
        assertTrue(prefs().getBoolean("desktop", false));
        assertTrue(first.getSettings().getUserAgentString().contains("Macintosh"));
        assertTrue(second.getSettings().getUserAgentString().contains("Macintosh"));
        assertEquals(1, shadowOf(second).getReloadInvocations());

        menu(activity, MENU_DESKTOP);
        assertFalse(prefs().getBoolean("desktop", true));
        assertTrue(first.getSettings().getUserAgentString().contains("Android"));
        assertEquals(2, shadowOf(second).getReloadInvocations());
    }

    @Test
    public void fullScreenHidesTheBarsAndTheFloatingButtonBringsThemBack() {
        MainActivity activity = launch(viewIntent());
        menu(activity, MENU_FULL);
        assertEquals(View.GONE, tabView(activity, R.id.bottom_bar).getVisibility());
        assertEquals(View.GONE, tabView(activity, R.id.appbar).getVisibility());
        assertEquals(View.VISIBLE, tabView(activity, R.id.float_full).getVisibility());

        tabView(activity, R.id.float_full).performClick();
        assertEquals(View.VISIBLE, tabView(activity, R.id.bottom_bar).getVisibility());
        assertEquals(View.VISIBLE, tabView(activity, R.id.appbar).getVisibility());
        assertEquals(View.GONE, tabView(activity, R.id.float_full).getVisibility());
    }

    @Test
    public void popUpAskOffersOpenHereNewTabAndSettings() {
        MainActivity activity = launch(viewIntent());
        popUp(activity, "https://example.com/one");
        assertEquals("https://example.com/one", ((TextView) sheetView(activity, R.id.popup_link)).getText().toString());
        sheetView(activity, R.id.popup_check).performClick();
        idle();
        assertEquals("https://example.com/one", shadowOf(webView(tab(activity))).getLastLoadedUrl());
        assertEquals(1, activity.getBrowserFragmentList().size());

        popUp(activity, "https://example.com/two");
        sheetView(activity, R.id.popup_new_tab).performClick();
        idle();
        assertEquals(2, activity.getBrowserFragmentList().size());
        assertEquals("https://example.com/two", shadowOf(webView(tab(activity))).getLastLoadedUrl());

        popUp(activity, "https://example.com/three");
        sheetView(activity, R.id.popup_settings).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PopupSettingsDialogFragment);
    }

    @Test
    public void popUpAlwaysOpensANewTabAndNeverShowsAToast() {
        MainActivity activity = launch(viewIntent());
        prefs().edit().putInt("pop_up", 1).apply();
        popUp(activity, "https://example.com/one");
        assertEquals(2, activity.getBrowserFragmentList().size());
        assertEquals("https://example.com/one", shadowOf(webView(tab(activity))).getLastLoadedUrl());

        prefs().edit().putInt("pop_up", 2).apply();
        popUp(activity, "https://example.com/two");
        assertEquals("Popup blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.getBrowserFragmentList().size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Bottom Sheet Dialog Fragment"));
    }

    @Test
    public void settingsSwitchesAreStoredAndReachOpenTabsAndBackCloses() {
        MainActivity activity = launch(viewIntent());
        WebSettings settings = webView(tab(activity)).getSettings();
        Fragment screen = openSettings(activity);
        for (int id : new int[]{R.id.ad_block_switch, R.id.no_picture_switch, R.id.location_switch,
                R.id.restore_switch, R.id.dark_site_switch}) {
            screen.requireView().findViewById(id).performClick();
        }
        idle();
        assertFalse(prefs().getBoolean("ad_block", true));
        assertTrue(prefs().getBoolean("no_picture", false));
        assertTrue(prefs().getBoolean("location_access", false));
        assertFalse(prefs().getBoolean("restore_tabs", true));
        assertTrue(prefs().getBoolean("night_site", false));
        assertTrue(settings.getBlockNetworkImage());
        assertTrue(((RoboWebSettings) settings).getGeolocationEnabled());

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(screen.isAdded());
        assertFalse(tab(activity).isHidden());
    }

    @Test
    public void settingsDialogsStoreTheChoiceUpdateTheSummaryAndFeedbackMails() {
        MainActivity activity = launch(viewIntent());
        Fragment screen = openSettings(activity);
        choose(activity, screen, R.id.text_size_layout, 1);
        assertEquals("150", prefs().getString("text_zoom_size", null));
        assertEquals("Large", summary(screen, R.id.cur_text_size));
        assertEquals(150, webView(tab(activity)).getSettings().getTextZoom());
        choose(activity, screen, R.id.search_engine_layout, 1);
        assertEquals("Bing", prefs().getString("search_engine", null));
        assertEquals("Bing", summary(screen, R.id.cur_search_engine));
        choose(activity, screen, R.id.user_agent_layout, 3);
        assertEquals("PC", prefs().getString("user_agent", null));
        assertEquals("PC", summary(screen, R.id.cur_user_agent));

        screen.requireView().findViewById(R.id.popup_layout).performClick();
        idle();
        DialogFragment popups = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        popups.requireView().findViewById(R.id.never_open_popup_radio).performClick();
        assertEquals(2, prefs().getInt("pop_up", 0));
        popups.requireView().findViewById(R.id.confirm_popup).performClick();
        idle();
        assertFalse(popups.isAdded());

        screen.requireView().findViewById(R.id.feedback_layout).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo mailer = new ResolveInfo();
        mailer.activityInfo = new ActivityInfo();
        mailer.activityInfo.packageName = "mail.app";
        mailer.activityInfo.name = "Mail";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example")), mailer);
        screen.requireView().findViewById(R.id.feedback_layout).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Browser Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void unknownStoredTextSizeShowsNormal() {
        prefs().edit().putString("text_zoom_size", "120").apply();
        MainActivity activity = launch();
        assertEquals("Normal", summary(openSettings(activity), R.id.cur_text_size));
    }

    @Test
    public void webSettingsApplyStoredTextSizeAgentPicturesAndLocation() {
        prefs().edit().putString("text_zoom_size", "75").putString("user_agent", "iPad")
                .putBoolean("no_picture", true).putBoolean("location_access", true).apply();
        MainActivity activity = launch(viewIntent());
        WebSettings settings = webView(tab(activity)).getSettings();
        assertEquals(75, settings.getTextZoom());
        assertTrue(settings.getUserAgentString().contains("iPad"));
        assertTrue(settings.getBlockNetworkImage());
        assertTrue(((RoboWebSettings) settings).getGeolocationEnabled());
    }

    private static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    private static Intent viewIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE));
    }

    private static View tabView(MainActivity activity, int id) {
        return tab(activity).requireView().findViewById(id);
    }

    /** Taps the bottom bar's list button, then the grid item at position. */
    private static void menu(MainActivity activity, int position) {
        tabView(activity, R.id.rl_bt_list).performClick();
        idle();
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        AdapterView<?> grid = menu.requireDialog().findViewById(R.id.bt_menu_grid);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    /** Adds a tab in the tab manager and opens the home page's first shortcut in it. */
    private static void secondPageTab(MainActivity activity) {
        tabView(activity, R.id.fl_bt_tabs).performClick();
        idle();
        activity.getSupportFragmentManager().findFragmentByTag("TAB_MANAGE_FRAGMENT").requireView()
                .findViewById(R.id.tabs_add).performClick();
        idle();
        AdapterView<?> sites = (AdapterView<?>) tabView(activity, R.id.sites_grid);
        sites.performItemClick(sites.getChildAt(0), 0, 0);
        idle();
    }

    private static int titleColor(BrowserFragment fragment) {
        return ((TextView) fragment.requireView().findViewById(R.id.txt_page_title)).getCurrentTextColor();
    }

    private static int tabsIcon(MainActivity activity) {
        return shadowOf(((ImageView) tabView(activity, R.id.img_bt_tabs)).getDrawable()).getCreatedFromResId();
    }

    private static byte[] raw(int id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    /** Plays a page asking for a new window that then loads url. */
    private static void popUp(MainActivity activity, String url) {
        WebView view = webView(tab(activity));
        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        idle();
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        idle();
    }

    private static View sheetView(MainActivity activity, int id) {
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Bottom Sheet Dialog Fragment");
        return sheet.requireDialog().findViewById(id);
    }

    private static Fragment openSettings(MainActivity activity) {
        menu(activity, MENU_SETTINGS);
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("settings_fragment");
        assertNotNull(screen);
        assertTrue(tab(activity).isHidden());
        return screen;
    }

    /** Opens the list dialog behind the settings row and taps the item at position. */
    private static void choose(MainActivity activity, Fragment screen, int row, int position) {
        screen.requireView().findViewById(row).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("check_list_dialog");
        AdapterView<?> list = dialog.requireView().findViewById(R.id.check_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        assertFalse(dialog.isAdded());
    }

    private static String summary(Fragment screen, int id) {
        return ((TextView) screen.requireView().findViewById(id)).getText().toString();
    }
}
