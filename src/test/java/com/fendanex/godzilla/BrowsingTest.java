/*
 * Robolectric tests that drive MainActivity through its address bar, completion list, tab web view
 * and menus, then check the URLs handed to the web view, the rows written through LitePal and
 * which views are shown. The inherited helpers (launch, idle, waitFor, menu, renderPage, lastUrl)
 * launch the activity and pump its events. The local helpers openAddressBar, go and submit open
 * the input fragment, type and tap go, then wait for the input's background save so that no write
 * outlasts a test. The RecordingWebView shadow is installed for every test through @Config and
 * keeps a list of find and stop calls, which calls(tab) reads back.
 */
package com.fendanex.godzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fendanex.godzilla.fragments.BrowserFragment;
import com.fendanex.godzilla.fragments.InputUrlFragment;
import com.fendanex.godzilla.models.History;
import com.fendanex.godzilla.models.InputComplete;
import com.fendanex.godzilla.models.InputHistory;
import com.fendanex.godzilla.models.Tab;
import com.fendanex.godzilla.utils.SuggestGoogle;
import com.fendanex.godzilla.utils.UrlUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/** Address bar, completions, page load, navigation, search engine picker, find in page. */
@Config(shadows = BrowsingTest.RecordingWebView.class)
public class BrowsingTest extends AppTestCase {

    @Test
    public void addressBarLoadsAddressesAndSearchesAndKeepsInputHistory() throws Exception {
        MainActivity activity = launch();
        go(activity, "example.com");
        assertEquals("http://example.com", lastUrl(activity));
        go(activity, "red fox");
        assertEquals("https://www.google.com/search?q=red%20fox", lastUrl(activity));
        // Each submitted text, address or search, leaves one InputHistory row, so there are two
        // rows here.
        assertEquals(2, inputHistory().size());

        // An empty input swaps the completion list for the input history list and shows its clear
        // row.
        View input = openAddressBar(activity);
        ((EditText) input.findViewById(R.id.edt_url)).setText("");
        idle();
        ListView rows = input.findViewById(R.id.input_url_history);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.VISIBLE, input.findViewById(R.id.input_url_clear_layout).getVisibility());
        // inputHistory orders by createdat descending and the adapter matches it: the newer "red
        // fox" comes first.
        assertEquals(List.of("red fox", "example.com"), titles(rows));
        // Row 1 is "example.com". Copy link puts the stored text in the clipboard as a URI without
        // adding a scheme, and toasts success.
        rows.getChildAt(1).performLongClick();
        popup().findViewById(R.id.popup_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Uri.parse("example.com"), clipboard.getPrimaryClip().getItemAt(0).getUri());
        assertEquals(activity.getString(R.string.copy_link_success), ShadowToast.getTextOfLatestToast());
        // Delete through the same popup removes both the adapter row and the database row, leaving
        // only "red fox".
        rows.getChildAt(1).performLongClick();
        popup().findViewById(R.id.popup_delete).performClick();
        idle();
        assertEquals(List.of("red fox"), titles(rows));
        assertEquals(1, inputHistory().size());

        // Tapping a kept search row runs it again as a search, not as an address.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        idle();
        assertEquals("https://www.google.com/search?q=red%20fox", lastUrl(activity));

        // In incognito nothing is kept. The input is saved on a thread of its own: give it time.
        menu(activity, INCOGNITO);
        // submit skips its wait when the incognito_mode preference is set, so the fixed sleep
        // gives a save thread time to show whether it writes; the count must stay at one.
        go(activity, "secret words");
        Thread.sleep(300);
        assertEquals(1, inputHistory().size());
        assertEquals("red fox", inputHistory().get(0).getTitle()); // the tapped search row keeps its words

        input = openAddressBar(activity);
        ((EditText) input.findViewById(R.id.edt_url)).setText("");
        // The clear button empties both the InputHistory table and the adapter behind the list.
        input.findViewById(R.id.input_url_clear_history).performClick();
        assertEquals(0, inputHistory().size());
        assertEquals(0, ((ListView) input.findViewById(R.id.input_url_history)).getAdapter().getCount());
    }

    @Test
    public void typingShowsFourTitleAndFourUrlMatchesOncePerUrlThenSuggestions() throws Exception {
        // The suggest service is pointed at a local server (serve) that answers any query with two
        // suggestions; the URL ends in "/?q=" so the typed text is appended as the query.
        SuggestGoogle.suggestUrl = serve("application/json", "[\"owl\",[\"owl den\",\"owl run\"]]") + "/?q=";
        // There are 13 rows with "owl" in title or URL. "Owl both" matches both, "Owl i" match by
        // title only, and "Other i" match by URL only (owl0 to owl5). "Cats" matches neither.
        history("Owl both", "https://owl-both.example/");
        for (int i = 0; i < 6; i++) {
            history("Owl " + i, "https://t" + i + ".example/");
            history("Other " + i, "https://owl" + i + ".example/");
        }
        history("Cats", "https://cats.example/");
        View input = openAddressBar(launch());
        ((EditText) input.findViewById(R.id.edt_url)).setText("owl");
        // Non-empty text hides the input history list and shows complete_list.
        assertEquals(View.GONE, input.findViewById(R.id.input_url_history).getVisibility());
        ListView list = input.findViewById(R.id.complete_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        waitFor(() -> urls(list).contains("owl run")); // the suggestions come last, from their own thread
        // The expected order is at most four title matches (Owl both, t0, t1, t2), then four URL
        // matches (owl0 to owl3), with owl-both not repeated although its URL matches too, then
        // the suggestions.
        assertEquals(List.of("https://owl-both.example/", "https://t0.example/", "https://t1.example/", "https://t2.example/",
                "https://owl0.example/", "https://owl1.example/", "https://owl2.example/", "https://owl3.example/",
                "owl den", "owl run"), urls(list));

        // "egret" typed a key at a time, faster than the service answers: all answers come after the last
        // key, the whole word's last (so the others are in by then). Only the whole word's is shown.
        HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange gets a thread of its own, so the parked answer for the whole word does not
        // hold back the answers for the shorter prefixes.
        late.setExecutor(r -> new Thread(r).start());
        late.createContext("/", exchange -> {
            // The query reads "q=<text>", and substring(2) drops the "q=".
            String q = exchange.getRequestURI().getQuery().substring(2);
            // Only "egret" waits half a second, so its answer arrives after all four prefix
            // answers; parkNanos(0) returns at once.
            LockSupport.parkNanos(q.equals("egret") ? 500_000_000 : 0);
            // The body has the same two-part shape as the first server's, with one suggestion
            // "<text> bird".
            byte[] body = ("[\"" + q + "\",[\"" + q + " bird\"]]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        late.start();
        SuggestGoogle.suggestUrl = "http://127.0.0.1:" + late.getAddress().getPort() + "/?q=";
        // All five texts are set without idling in between, so each key's request is sent before
        // the previous answer is in.
        for (String text : new String[]{"e", "eg", "egr", "egre", "egret"}) {
            ((EditText) input.findViewById(R.id.edt_url)).setText(text);
        }
        waitFor(() -> urls(list).contains("egret bird"));
        // stop(0) closes the server at once, without waiting for open exchanges.
        late.stop(0);
        // No stored history contains "egret", so the list holds the single suggestion, and no
        // prefix answer survives.
        assertEquals(List.of("egret bird"), urls(list));
    }

    @Test
    public void finishedPagesAreRecordedOnceButNotAfterAnError() {
        // The tab starts on a URL. renderPage plays the load and finish of a page with the given
        // title, which the top bar shows; https shows lock_save.
        MainActivity activity = launch("https://example.com/a");
        BrowserFragment tab = tab(activity);
        WebView view = webView(tab);
        renderPage(tab, "https://example.com/a", "Page A");
        assertEquals("Page A", text(tab.requireView(), R.id.txt_page_title));
        assertEquals(View.VISIBLE, tab.requireView().findViewById(R.id.lock_save).getVisibility());
        // The tab's own Tab row, found by its id, follows the page's title and URL.
        Tab row = LitePal.find(Tab.class, tab.getTabId());
        assertEquals("Page A", row.getTitle());
        assertEquals("https://example.com/a", row.getUrl());
        // An icon reported through the chrome client ends up on the history row (the assertNotNull
        // on getIcon below).
        shadowOf(view).getWebChromeClient().onReceivedIcon(view, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // A second finish of the same URL updates the existing History row instead of adding one:
        // one row, the newer title and the icon kept.
        renderPage(tab, "https://example.com/a", "Page A again");
        List<History> rows = LitePal.findAll(History.class);
        assertEquals(1, rows.size());
        assertEquals("Page A again", rows.get(0).getTitle());
        assertNotNull(rows.get(0).getIcon());

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "https://down.example/", null);
        WebResourceError unreachable = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // The failing request is built with true, as the page itself; the finish that follows must
        // add no history.
        client.onReceivedError(view, request("https://down.example/", true), unreachable);
        client.onPageFinished(view, "https://down.example/");
        idle();
        assertEquals(1, LitePal.findAll(History.class).size());

        // The next page is recorded again; plain http shows no lock.
        renderPage(tab, "http://example.com/b", "Page B");
        assertEquals(View.GONE, tab.requireView().findViewById(R.id.lock_save).getVisibility());
        assertEquals(2, LitePal.findAll(History.class).size());
        assertNotNull(LitePal.where("url=?", "http://example.com/b").findFirst(History.class));

        // A picture from an unreachable host fails, but the page itself loaded: it is recorded.
        client.onPageStarted(view, "https://example.com/c", null);
        // Here the failing request is built with false, a resource of the page, so the finish of
        // the page is still recorded.
        client.onReceivedError(view, request("https://down.example/c.png", false), unreachable);
        client.onPageFinished(view, "https://example.com/c");
        idle();
        assertNotNull(LitePal.where("url=?", "https://example.com/c").findFirst(History.class));
    }

    @Test
    public void bottomBarButtonsBackKeyAndScrolling() {
        MainActivity activity = launch();
        // Two pages are loaded and rendered so the web view has something to go back to.
        go(activity, "https://a.example/");
        BrowserFragment tab = tab(activity);
        WebView view = webView(tab);
        ShadowWebView web = shadowOf(view);
        renderPage(tab, "https://a.example/", "A");
        go(activity, "https://b.example/");
        renderPage(tab, "https://b.example/", "B");

        // Each bottom bar button calls the matching web view method once. stopLoading is counted
        // by RecordingWebView because ShadowWebView keeps no count of it.
        click(tab, R.id.rl_bt_back);
        assertEquals(1, web.getGoBackInvocations());
        click(tab, R.id.rl_bt_forward);
        assertEquals(1, web.getGoForwardInvocations());
        click(tab, R.id.browser_refresh);
        assertEquals(1, web.getReloadInvocations());
        click(tab, R.id.browser_stop_loading);
        assertEquals(List.of("stopLoading"), calls(tab));

        // the page scrolls down, then up: the bottom bar slides away and back
        View bar = tab.requireView().findViewById(R.id.bottom_bar);
        // Scrolling down by 500 slides the bar by its full height, and scrolling back brings it to
        // 0. The 0.5f delta allows for float rounding after the animation.
        scroll(view, 500);
        assertEquals(bar.getHeight(), bar.getTranslationY(), 0.5f);
        scroll(view, -500);
        assertEquals(0f, bar.getTranslationY(), 0.5f);

        // The first back press goes back in the web view (the second goBack, after the button's)
        // and the tab stays off home; the second back press brings the tab home.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(tab.getIsHome());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(tab.getIsHome());

        // The home button returns the tab to home after a new load.
        go(activity, "https://c.example/");
        assertFalse(tab.getIsHome());
        click(tab, R.id.rl_bt_home);
        assertTrue(tab.getIsHome());
    }

    @Test
    public void chosenSearchEngineIsStoredShownAndUsed() {
        MainActivity activity = launch();
        BrowserFragment tab = tab(activity);
        click(tab, R.id.search_icon2);
        ((ListView) popup().findViewById(R.id.search_engine_list)).performItemClick(null, 1, 1);
        assertEquals("Bing", prefs().getString("search_engine", null));
        assertEquals(R.drawable.bing, drawableRes(tab.requireView(), R.id.search_icon2));

        View input = openAddressBar(activity);
        // The address bar opens with the stored engine's icon. Picking position 3 there changes
        // the engine for the search that follows, and the tab's search_icon shows it as well.
        assertEquals(R.drawable.bing, drawableRes(input, R.id.input_search_icon));
        input.findViewById(R.id.input_search_icon).performClick();
        ((ListView) popup().findViewById(R.id.search_engine_list)).performItemClick(null, 3, 3);
        assertEquals(R.drawable.duckduckgo, drawableRes(input, R.id.input_search_icon));
        submit(input, "red fox");
        assertEquals("https://duckduckgo.com/?q=red%20fox", lastUrl(activity));
        assertEquals(R.drawable.duckduckgo, drawableRes(tab.requireView(), R.id.search_icon));
    }

    @Test
    public void findInPageDrivesTheWebViewsFindCalls() {
        MainActivity activity = openPage("https://a.example/", "A");
        BrowserFragment tab = tab(activity);
        menu(activity, TOOLBOX, FIND);
        View find = tab.requireView().findViewById(R.id.find_on_page_layout);
        assertEquals(View.VISIBLE, find.getVisibility());
        ((EditText) tab.requireView().findViewById(R.id.edt_find)).setText("fox");
        click(tab, R.id.rl_find_on_page_next);
        click(tab, R.id.rl_find_on_page_prev);
        click(tab, R.id.close_find_on_page);
        assertEquals(View.GONE, find.getVisibility());
        assertEquals(View.VISIBLE, tab.requireView().findViewById(R.id.browser_top_bar_layout).getVisibility());
        assertEquals(List.of("findAllAsync:fox", "findNext:true", "findNext:false", "clearMatches", "findAllAsync:"),
                calls(tab));

        menu(activity, TOOLBOX, FIND);
        // While find in page is open, back closes it instead of going back in the web view.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, find.getVisibility());
        assertEquals(0, shadowOf(webView(tab)).getGoBackInvocations());
    }

    /** Records the find and stop calls that Robolectric's web view ignores. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * There is one list per web view instance, read through calls(tab).
         */
        final List<String> calls = new ArrayList<>();

        @Implementation
        protected void findAllAsync(String find) {
            calls.add("findAllAsync:" + find);
        }

        @Implementation
        protected void findNext(boolean forward) {
            calls.add("findNext:" + forward);
        }

        @Implementation
        protected void clearMatches() {
            calls.add("clearMatches");
        }

        @Implementation
        protected void stopLoading() {
            calls.add("stopLoading");
        }
    }

    private static List<String> calls(BrowserFragment tab) {
        // The cast holds because @Config installs RecordingWebView as the shadow of every WebView
        // in this class.
        return ((RecordingWebView) Shadow.extract(webView(tab))).calls;
    }

    private static View openAddressBar(MainActivity activity) {
        BrowserFragment tab = tab(activity);
        // On the home page the address bar is opened from the hint; on a page it is opened from
        // the title.
        click(tab, tab.getIsHome() ? R.id.input_hint : R.id.txt_page_title);
        // The opened InputUrlFragment is searched for among the activity's fragments; if it is
        // absent, the test fails with an AssertionError.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InputUrlFragment) {
                return f.requireView();
            }
        }
        throw new AssertionError("no address bar");
    }

    private static void go(MainActivity activity, String text) {
        submit(openAddressBar(activity), text);
    }

    /**
     * Types the text in the open address bar and taps go. Outside incognito, waits until the
     * input's own thread has saved it, so that no write is left for a later test.
     */
    private static void submit(View input, String text) {
        ((EditText) input.findViewById(R.id.edt_url)).setText(text);
        input.findViewById(R.id.ll_search).performClick();
        idle();
        if (!prefs().getBoolean("incognito_mode", false)) {
            // The wait looks up by title because the saved InputHistory row's title is the typed
            // text (see "red fox" above).
            waitFor(() -> LitePal.where("title=?", text).findFirst(InputHistory.class) != null);
        }
    }

    private static void click(BrowserFragment tab, int id) {
        tab.requireView().findViewById(id).performClick();
        idle();
    }

    /** Plays a page scroll by dy pixels as the web view reports it to its nested scrolling parents. */
    private static void scroll(WebView view, int dy) {
        // dispatchNestedPreScroll offers dy to the parents between start and stop. The consumed
        // and offset arrays are required but ignored, and the one-second idle lets the bar's
        // animation end.
        view.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        view.dispatchNestedPreScroll(0, dy, new int[2], new int[2]);
        view.stopNestedScroll();
        idle(Duration.ofSeconds(1));
    }

    @Test
    public void urlRules() {
        for (String url : new String[]{"example.com", "Example.COM/a?b=c", "HTTPS://EXAMPLE.COM", "http://a.b/c",
                "192.168.1.1:8080", "localhost:3000/x", "https://www.google.com/search?q=red fox"}) {
            assertTrue(url, UrlUtils.isUrl(url));
        }
        for (String text : new String[]{"", "fox", "red fox", "example.com is down", "http://red fox", "about:blank"}) {
            assertFalse(text, UrlUtils.isUrl(text));
        }
        assertEquals("http://example.com", UrlUtils.checkUrl(" example.com "));
        assertEquals("HTTPS://EXAMPLE.COM", UrlUtils.checkUrl("HTTPS://EXAMPLE.COM"));
        Map<String, String> engines = Map.of("Google", "https://www.google.com/search?q=",
                "Bing", "https://www.bing.com/search?q=", "Yahoo", "https://search.yahoo.com/search?p=",
                "DuckDuckGo", "https://duckduckgo.com/?q=", "Baidu", "https://www.baidu.com/s?wd=",
                "Yandex", "https://yandex.com/search/?text=");
        // getSearchUrl ignores the case of the engine name and falls back to the first entry's URL
        // for an unknown name.
        engines.forEach((engine, url) -> {
            assertEquals(url, UrlUtils.getSearchUrl(engine));
            assertEquals(url, UrlUtils.getSearchUrl(engine.toLowerCase()));
        });
        assertEquals("https://www.google.com/search?q=", UrlUtils.getSearchUrl("unknown"));
    }

    /**
     * Saves a History row stamped with the current time; the completion tests above rely on these
     * rows being searched by title and URL.
     */
    private static void history(String title, String url) {
        History history = new History();
        history.setTitle(title);
        history.setUrl(url);
        history.setCreatedAt(new Date());
        history.save();
    }

    private static List<InputHistory> inputHistory() {
        // LitePal stores column names in lower case, hence "createdat"; newest first.
        return LitePal.order("createdat desc").find(InputHistory.class);
    }

    /**
     * Reads the adapter, not the child views, so rows out of view are counted too.
     */
    private static List<String> titles(ListView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((InputHistory) rows.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Reads the adapter's InputComplete items: history rows give their URL, and suggestions give
     * their text.
     */
    private static List<String> urls(ListView list) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            urls.add(((InputComplete) list.getAdapter().getItem(i)).getUrl());
        }
        return urls;
    }
}
