/*
 * Robolectric tests drive MainActivity through the bottom menu, the pop-up sheet and the settings
 * screen, then check shared preferences, WebView settings and the views of open tabs. Each test
 * launches an activity with inherited helpers and acts by clicking views or by calling the WebView
 * client callbacks directly. It then runs the main looper with idle so that posted work finishes
 * before any assertion. AppCompatDelegate's default night mode is static across tests, so it is
 * reset after each one. The private helpers at the end simulate a page asking for a new window,
 * open settings, and pick items from list dialogs.
 */
package com.fendanex.godzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
import java.time.Duration;

/** Page modes from the bottom menu and pop-ups, the settings screen, settings.WebSettings. */
public class ModesSettingsTest extends AppTestCase {

    private static final String PAGE = "https://example.com/page";

    /**
     * The default night mode is held statically by AppCompatDelegate, so a test that leaves night
     * on would restyle every later test; resetting it after each test keeps them independent.
     */
    @After
    public void dayAgain() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void nightModeIsStoredRestylesEveryTabAndInjectsDarkSiteCss() throws Exception {
        // The dark-site preference is stored before launch, so CSS injection depends only on the
        // night toggle that follows.
        prefs().edit().putBoolean("night_site", true).apply();
        MainActivity activity = launch(PAGE);
        BrowserFragment first = tab(activity);
        secondPageTab(activity);
        BrowserFragment second = tab(activity);
        WebView view = webView(second);
        // Baseline: while night mode is off, a progress callback loads nothing, so the last URL
        // stays the page; this makes the later javascript: check meaningful.
        String page = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 50);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        menu(activity, NIGHT);
        assertTrue(prefs().getBoolean("night_mode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(activity.getColor(R.color.main_bg_night), activity.getWindow().getStatusBarColor());
        // The first tab is hidden behind the second, so checking both shows the restyle reaches
        // every tab and not just the current one.
        for (BrowserFragment fragment : new BrowserFragment[]{first, second}) {
            assertEquals(activity.getColor(R.color.white), titleColor(fragment));
        }
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 50);
        String injected = shadowOf(view).getLastLoadedUrl();
        assertTrue(injected.startsWith("javascript:"));
        // NO_WRAP matters because Base64's default flags insert line breaks, and a wrapped
        // encoding would not be found inside the single-line javascript: URL.
        assertTrue(injected.contains(Base64.encodeToString(raw(R.raw.night), Base64.NO_WRAP)));

        // The menu's "on" icon stays untinted in a row that showed a tinted toolbox icon before.
        GridView grid = menu(activity);
        View sheet = layout(grid.getRootView());
        // Opening the toolbox and going back rebinds the same grid item views, so the night icon
        // is drawn into a view that last held a tinted toolbox icon; its colour filter must have
        // been cleared.
        grid.performItemClick(grid.getChildAt(TOOLBOX), TOOLBOX, TOOLBOX);
        idle();
        layout(sheet).findViewById(R.id.bt_menu_back).performClick();
        idle();
        layout(sheet);
        ImageView nightIcon = grid.getChildAt(NIGHT).findViewById(R.id.bt_menu_icon);
        assertEquals(R.drawable.ic_bt_night_btn_on, shadowOf(nightIcon.getDrawable()).getCreatedFromResId());
        assertNull(nightIcon.getColorFilter());
        sheet.findViewById(R.id.bt_menu_down).performClick();
        // One second lets the sheet's dismissal finish before the tab manager is opened.
        idle(Duration.ofSeconds(1));

        // Closing cards in the tab manager: a card that showed the active tab and now shows another is readable.
        for (int i = 2; i < 5; i++) {
            newTab(activity);
        }
        openManager(activity);
        RecyclerView cards = fragment(activity, "TAB_MANAGE_FRAGMENT").requireView().findViewById(R.id.tab_list);
        // Closing the last card and then the first shifts the remaining cards down one position,
        // so a card bound to the active tab is rebound to another tab.
        for (int closed : new int[]{4, 0}) {
            layout(cards);
            cards.findViewHolderForAdapterPosition(closed).itemView.findViewById(R.id.tab_item_remove_Linear).performClick();
            // Ten 100 ms steps with a layout pass after each let the removal animation run and the
            // RecyclerView rebind its cards before colours are read.
            for (int i = 0; i < 10; i++) {
                idle(Duration.ofMillis(100));
                layout(cards);
            }
            for (int i = 0; i < cards.getChildCount(); i++) {
                View card = cards.getChildAt(i);
                int title = ((TextView) card.findViewById(R.id.tab_item_title)).getCurrentTextColor();
                // Only the card at the activity's current index expects black text; every other
                // card expects text_primary.
                assertEquals(cards.getContext().getColor(cards.getChildAdapterPosition(card) == activity.getCurBrowserIndex()
                        ? R.color.black : R.color.text_primary), title);
            }
        }
        // Tabs started as first, second, 2, 3, 4; closing positions 4 and 0 leaves second at
        // position 0, so tapping that card must switch back to it.
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(second, tab(activity));

        // The second toggle turns night off and reverses every change above.
        menu(activity, NIGHT);
        assertFalse(prefs().getBoolean("night_mode", true));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        // The list is read again because the first tab was closed in the manager.
        for (BrowserFragment fragment : activity.getBrowserFragmentList()) {
            assertEquals(activity.getColor(R.color.black), titleColor(fragment));
        }
    }

    @Test
    public void incognitoTogglesWithToastAndTabIconAndSavesNoHistory() {
        MainActivity activity = launch(PAGE);
        menu(activity, INCOGNITO);
        // The toast text comes from string resources, so it follows the device locale.
        assertEquals(activity.getString(R.string.incognito_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_incognito_tabs, drawableRes(tab(activity).requireView(), R.id.img_bt_tabs));
        renderPage(tab(activity), PAGE, "Page");
        // While incognito is on, a rendered page adds no History row; after it is turned off, the
        // same page adds exactly one.
        assertEquals(0, LitePal.findAll(History.class).size());

        menu(activity, INCOGNITO);
        assertEquals(activity.getString(R.string.incognito_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_tabs, drawableRes(tab(activity).requireView(), R.id.img_bt_tabs));
        renderPage(tab(activity), PAGE, "Page");
        assertEquals(1, LitePal.findAll(History.class).size());
    }

    @Test
    public void desktopModeSwitchesEveryTabsAgentAndReloadsTheCurrentPage() {
        MainActivity activity = launch(PAGE);
        WebView first = webView(tab(activity));
        secondPageTab(activity);
        WebView second = webView(tab(activity));

        menu(activity, DESKTOP);
        assertTrue(prefs().getBoolean("desktop", false));
        // The agent changes on both tabs, including the hidden one.
        assertTrue(first.getSettings().getUserAgentString().contains("Macintosh"));
        assertTrue(second.getSettings().getUserAgentString().contains("Macintosh"));
        // Reload counts add up, so 1 after the first toggle and 2 after the second show that each
        // toggle reloads the current tab once.
        assertEquals(1, shadowOf(second).getReloadInvocations());

        menu(activity, DESKTOP);
        assertFalse(prefs().getBoolean("desktop", true));
        assertTrue(first.getSettings().getUserAgentString().contains("Android"));
        assertEquals(2, shadowOf(second).getReloadInvocations());
    }

    @Test
    public void fullScreenHidesTheBarsAndTheFloatingButtonBringsThemBack() {
        MainActivity activity = launch(PAGE);
        View page = tab(activity).requireView();
        // Full screen hides both bars and shows a floating button, which is the only way back.
        menu(activity, FULL_SCREEN);
        assertEquals(View.GONE, page.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.appbar).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.float_full).getVisibility());

        page.findViewById(R.id.float_full).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.appbar).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.float_full).getVisibility());
    }

    @Test
    public void popUpAskOffersOpenHereNewTabAndSettings() {
        MainActivity activity = launch(PAGE);
        // With no pop_up preference stored, a new-window request shows the sheet with the link
        // instead of opening it.
        popUp(activity, "https://example.com/one");
        assertEquals("https://example.com/one", text(sheet(activity), R.id.popup_link));
        // Opening here loads the link in the current tab, so the tab count stays at 1.
        sheet(activity).findViewById(R.id.popup_check).performClick();
        idle();
        assertEquals("https://example.com/one", lastUrl(activity));
        assertEquals(1, activity.getBrowserFragmentList().size());

        popUp(activity, "https://example.com/two");
        sheet(activity).findViewById(R.id.popup_new_tab).performClick();
        idle();
        assertEquals(2, activity.getBrowserFragmentList().size());
        assertEquals("https://example.com/two", lastUrl(activity));

        popUp(activity, "https://example.com/three");
        sheet(activity).findViewById(R.id.popup_settings).performClick();
        idle();
        // The settings button opens the pop-up preference dialog under the "dialog" tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PopupSettingsDialogFragment);
    }

    @Test
    public void popUpAlwaysOpensANewTabAndNeverShowsAToast() {
        MainActivity activity = launch(PAGE);
        // pop_up 1 opens every new-window request in a new tab without showing the sheet.
        prefs().edit().putInt("pop_up", 1).apply();
        popUp(activity, "https://example.com/one");
        assertEquals(2, activity.getBrowserFragmentList().size());
        assertEquals("https://example.com/one", lastUrl(activity));

        prefs().edit().putInt("pop_up", 2).apply();
        popUp(activity, "https://example.com/two");
        // pop_up 2 blocks the request with a toast, adds no tab and shows no sheet.
        assertEquals("Popup blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.getBrowserFragmentList().size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Bottom Sheet Dialog Fragment"));
    }

    @Test
    public void openSheetsAndTheReaderAreRebuiltWhenTheActivityIsRecreated() {
        // The sheet that a launch without a URL shows has to be restored by tag after recreation.
        MainActivity first = recreate(launch());
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag("Theme Sheet"));

        MainActivity activity = openPage(PAGE, "Page");
        popUp(activity, "https://example.com/one");
        // The pop-up sheet and the reader are both open when the activity is recreated, and both
        // must come back.
        menu(activity, TOOLBOX, READER);
        activity = recreate(activity);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Bottom Sheet Dialog Fragment"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("reader_fragment"));
    }

    @Test
    public void settingsSwitchesAreStoredAndReachOpenTabsAndBackCloses() {
        MainActivity activity = launch(PAGE);
        WebSettings settings = webView(tab(activity)).getSettings();
        View screen = openSettings(activity);
        // Each click flips one switch from its default; the expected values show that ad block and
        // restore tabs default to on and the other three default to off.
        for (int id : new int[]{R.id.ad_block_switch, R.id.no_picture_switch, R.id.location_switch,
                R.id.restore_switch, R.id.dark_site_switch}) {
            screen.findViewById(id).performClick();
        }
        idle();
        assertFalse(prefs().getBoolean("ad_block", true));
        assertTrue(prefs().getBoolean("no_picture", false));
        assertTrue(prefs().getBoolean("location_access", false));
        assertFalse(prefs().getBoolean("restore_tabs", true));
        assertTrue(prefs().getBoolean("night_site", false));
        // The no-picture and location switches take effect on the already open tab's WebSettings,
        // not only on new tabs.
        assertTrue(settings.getBlockNetworkImage());
        // The cast is needed because WebSettings has no getter for geolocation, while
        // Robolectric's fake settings record it.
        assertTrue(((RoboWebSettings) settings).getGeolocationEnabled());

        // Asked to open settings again while they are open, they stay shown.
        Bundle again = new Bundle();
        // The bundle copies the bottom sheet's request to show settings, sent while settings are
        // already visible.
        again.putString("from", "bottom_dialog_fragment");
        again.putString("action", "show_settings_fragment");
        activity.onFragmentInteraction(again);
        idle();
        Fragment fragment = fragment(activity, "settings_fragment");
        assertTrue(fragment.isVisible());
        // Back removes the settings fragment and unhides the tab it had hidden.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(fragment.isAdded());
        assertFalse(tab(activity).isHidden());
    }

    @Test
    public void settingsDialogsStoreTheChoiceUpdateTheSummaryAndFeedbackMails() {
        MainActivity activity = launch(PAGE);
        View screen = openSettings(activity);
        // Position 1 of the text size list stores "150", shows "Large" and sets a 150 zoom on the
        // open tab.
        choose(activity, screen, R.id.text_size_layout, 1);
        assertEquals("150", prefs().getString("text_zoom_size", null));
        assertEquals("Large", text(screen, R.id.cur_text_size));
        assertEquals(150, webView(tab(activity)).getSettings().getTextZoom());
        choose(activity, screen, R.id.search_engine_layout, 1);
        assertEquals("Bing", prefs().getString("search_engine", null));
        assertEquals("Bing", text(screen, R.id.cur_search_engine));
        // Position 3 of the user agent list is stored and shown as "PC".
        choose(activity, screen, R.id.user_agent_layout, 3);
        assertEquals("PC", prefs().getString("user_agent", null));
        assertEquals("PC", text(screen, R.id.cur_user_agent));

        screen.findViewById(R.id.popup_layout).performClick();
        idle();
        DialogFragment popups = fragment(activity, "dialog");
        // Tapping the radio button stores the choice right away, before confirm is pressed; 2
        // means never open.
        popups.requireView().findViewById(R.id.never_open_popup_radio).performClick();
        assertEquals(2, prefs().getInt("pop_up", 0));
        popups.requireView().findViewById(R.id.confirm_popup).performClick();
        idle();
        assertFalse(popups.isAdded());

        screen.findViewById(R.id.feedback_layout).performClick();
        // With no mail app able to resolve the intent, the feedback row starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo mailer = new ResolveInfo();
        mailer.activityInfo = new ActivityInfo();
        mailer.activityInfo.packageName = "mail.app";
        mailer.activityInfo.name = "Mail";
        // Registering a handler for a mailto SENDTO intent lets it resolve, so the next click
        // starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example")), mailer);
        screen.findViewById(R.id.feedback_layout).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Browser Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void unknownStoredTextSizeShowsNormal() {
        // "120" matches no stored value in the size list, so the summary must fall back to Normal.
        prefs().edit().putString("text_zoom_size", "120").apply();
        MainActivity activity = launch();
        assertEquals("Normal", text(openSettings(activity), R.id.cur_text_size));
    }

    @Test
    public void webSettingsApplyStoredTextSizeAgentPicturesAndLocation() {
        // All four values are stored before launch, so they must be applied when the tab's WebView
        // is first set up.
        prefs().edit().putString("text_zoom_size", "75").putString("user_agent", "iPad")
                .putBoolean("no_picture", true).putBoolean("location_access", true).apply();
        MainActivity activity = launch(PAGE);
        WebSettings settings = webView(tab(activity)).getSettings();
        assertEquals(75, settings.getTextZoom());
        assertTrue(settings.getUserAgentString().contains("iPad"));
        assertTrue(settings.getBlockNetworkImage());
        assertTrue(((RoboWebSettings) settings).getGeolocationEnabled());
    }

    /** Adds a tab in the tab manager and opens the home page's first shortcut in it. */
    private static void secondPageTab(MainActivity activity) {
        // The new tab is current after newTab, so the shortcut loads in it.
        newTab(activity);
        openShortcut(activity, 0);
    }

    /**
     * Reads the title's text colour, which is what the night restyle changes.
     */
    private static int titleColor(BrowserFragment fragment) {
        return ((TextView) fragment.requireView().findViewById(R.id.txt_page_title)).getCurrentTextColor();
    }

    private static byte[] raw(int id) throws Exception {
        // Try-with-resources closes the raw resource stream even if reading fails.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    /** Plays a page asking for a new window that then loads url. */
    private static void popUp(MainActivity activity, String url) {
        WebView view = webView(tab(activity));
        // The app hands the new WebView back by setting it on this transport, which travels in the
        // message's obj.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // Sending the message through a main-looper handler means it is delivered on the main
        // thread once idle runs.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        // isDialog false and isUserGesture true; true is returned only if the app accepted the
        // window.
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        idle();
        WebView window = transport.getWebView();
        // Loading a URL in the new window is what triggers the pop-up handling, so the test waits
        // for the URL before expecting any sheet or tab.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request(url, true));
        idle();
    }

    /** The pop-up sheet's dialog window. */
    private static View sheet(MainActivity activity) {
        DialogFragment sheet = fragment(activity, "Bottom Sheet Dialog Fragment");
        // The sheet's buttons live in the dialog's own window, not in the activity's views, so
        // they are searched from its decor view.
        return sheet.requireDialog().getWindow().getDecorView();
    }

    /** Opens the settings screen, which hides the tab. */
    private static View openSettings(MainActivity activity) {
        View screen = settings(activity);
        // Settings replace the page by hiding the tab fragment rather than removing it.
        assertTrue(tab(activity).isHidden());
        return screen;
    }

    /** Opens the list dialog behind the settings row and taps the item at position. */
    private static void choose(MainActivity activity, View screen, int row, int position) {
        screen.findViewById(row).performClick();
        idle();
        DialogFragment dialog = fragment(activity, "check_list_dialog");
        AdapterView<?> list = dialog.requireView().findViewById(R.id.check_list);
        // getView builds a fresh row for the click, so the item does not have to be laid out on
        // screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        // Picking an item dismisses the dialog, so the next choose call finds a fresh one under
        // the same tag.
        assertFalse(dialog.isAdded());
    }
}
