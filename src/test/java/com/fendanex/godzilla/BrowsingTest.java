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
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fendanex.godzilla.fragments.BrowserFragment;
import com.fendanex.godzilla.fragments.InputUrlFragment;
import com.fendanex.godzilla.models.History;
import com.fendanex.godzilla.models.InputComplete;
import com.fendanex.godzilla.models.InputHistory;
import com.fendanex.godzilla.models.Tab;
import com.fendanex.godzilla.utils.SuggestGoogle;
import com.fendanex.godzilla.utils.UrlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** J3-J8: address bar, completions, page load, navigation, search engine picker, find in page. */
@Config(shadows = BrowsingTest.RecordingWebView.class)
public class BrowsingTest extends AppTestCase {

    private final String defaultSuggestUrl = SuggestGoogle.suggestUrl;

    @Before
    public void localSuggestions() throws Exception {
        SuggestGoogle.suggestUrl = serve("application/json", "[\"\",[]]") + "/?q=";
    }

    @After
    public void restoreSuggestUrl() {
        SuggestGoogle.suggestUrl = defaultSuggestUrl;
    }

    @Test
    public void addressBarLoadsAddressesAndSearchesAndKeepsInputHistory() {
        MainActivity activity = launch();
        go(activity, "example.com");
        assertEquals("http://example.com", lastUrl(activity));
        waitFor(() -> inputHistory().size() == 1);
        go(activity, "red fox");
        assertEquals("https://www.google.com/search?q=red fox", lastUrl(activity));
        waitFor(() -> inputHistory().size() == 2);

        View input = openAddressBar(activity);
        ((EditText) input.findViewById(R.id.edt_url)).setText("");
        idle();
        ListView rows = input.findViewById(R.id.input_url_history);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.VISIBLE, input.findViewById(R.id.input_url_clear_layout).getVisibility());
        assertEquals(List.of("red fox", "example.com"), titles(rows));
        rows.getChildAt(1).performLongClick();
        popup().findViewById(R.id.popup_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Uri.parse("example.com"), clipboard.getPrimaryClip().getItemAt(0).getUri());
        assertEquals(activity.getString(R.string.copy_link_success), ShadowToast.getTextOfLatestToast());
        rows.getChildAt(1).performLongClick();
        popup().findViewById(R.id.popup_delete).performClick();
        idle();
        assertEquals(List.of("red fox"), titles(rows));
        assertEquals(1, inputHistory().size());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        idle();
        assertEquals("https://www.google.com/search?q=red fox", lastUrl(activity));

        input = openAddressBar(activity);
        ((EditText) input.findViewById(R.id.edt_url)).setText("");
        input.findViewById(R.id.input_url_clear_history).performClick();
        assertEquals(0, inputHistory().size());
        assertEquals(0, ((ListView) input.findViewById(R.id.input_url_history)).getAdapter().getCount());
    }

    @Test
    public void typingShowsHistoryMatchesAndSuggestions() throws Exception {
        SuggestGoogle.suggestUrl = serve("application/json", "[\"fox\",[\"fox den\",\"fox run\"]]") + "/?q=";
        history("Fox news", "https://news.example/a");
        history("Other", "https://fox.example/");
        history("Cats", "https://cats.example/");
        ListView list = complete(launch(), "fox");
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(List.of("https://news.example/a", "https://fox.example/", "fox den", "fox run"), urls(list));
    }

    @Test
    public void finishedPagesAreRecordedOnceAndNotInIncognito() {
        MainActivity activity = launch();
        go(activity, "https://example.com/a");
        BrowserFragment tab = tab(activity);
        WebView view = webView(tab);
        waitFor(() -> inputHistory().size() == 1);
        renderPage(tab, "https://example.com/a", "Page A");
        assertEquals("Page A", ((TextView) tab.requireView().findViewById(R.id.txt_page_title)).getText().toString());
        assertEquals(View.VISIBLE, tab.requireView().findViewById(R.id.lock_save).getVisibility());
        Tab row = LitePal.find(Tab.class, tab.getTabId());
        assertEquals("Page A", row.getTitle());
        assertEquals("https://example.com/a", row.getUrl());
        shadowOf(view).getWebChromeClient().onReceivedIcon(view, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        renderPage(tab, "https://example.com/a", "Page A again");
        List<History> rows = LitePal.findAll(History.class);
        assertEquals(1, rows.size());
        assertEquals("Page A again", rows.get(0).getTitle());
        assertNotNull(rows.get(0).getIcon());

        menu(activity, 5); // incognito
        renderPage(tab, "http://example.com/b", "Page B");
        assertEquals(View.GONE, tab.requireView().findViewById(R.id.lock_save).getVisibility());
        assertEquals(1, LitePal.findAll(History.class).size());
        go(activity, "secret words");
        sleep(300);
        assertEquals(1, inputHistory().size());
    }

    @Test
    public void bottomBarButtonsBackKeyAndScrolling() {
        MainActivity activity = launch();
        go(activity, "https://a.example/");
        BrowserFragment tab = tab(activity);
        WebView view = webView(tab);
        ShadowWebView web = shadowOf(view);
        renderPage(tab, "https://a.example/", "A");
        go(activity, "https://b.example/");
        renderPage(tab, "https://b.example/", "B");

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
        scroll(view, 500);
        assertEquals(bar.getHeight(), bar.getTranslationY(), 0.5f);
        scroll(view, -500);
        assertEquals(0f, bar.getTranslationY(), 0.5f);

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(tab.getIsHome());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(tab.getIsHome());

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
        assertEquals("Bing", activity.getSharedPreferences(activity.getString(R.string.pref_file_name), 0)
                .getString("search_engine", null));
        assertEquals(R.drawable.bing, drawable(tab.requireView(), R.id.search_icon2));

        View input = openAddressBar(activity);
        assertEquals(R.drawable.bing, drawable(input, R.id.input_search_icon));
        input.findViewById(R.id.input_search_icon).performClick();
        ((ListView) popup().findViewById(R.id.search_engine_list)).performItemClick(null, 3, 3);
        assertEquals(R.drawable.duckduckgo, drawable(input, R.id.input_search_icon));
        ((EditText) input.findViewById(R.id.edt_url)).setText("red fox");
        input.findViewById(R.id.ll_search).performClick();
        idle();
        assertEquals("https://duckduckgo.com/?q=red fox", lastUrl(activity));
        assertEquals(R.drawable.duckduckgo, drawable(tab.requireView(), R.id.search_icon));
    }

    @Test
    public void findInPageDrivesTheWebViewsFindCalls() {
        MainActivity activity = launch();
        go(activity, "https://a.example/");
        BrowserFragment tab = tab(activity);
        renderPage(tab, "https://a.example/", "A");
        menu(activity, 8, 2); // toolbox -> find in page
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

        menu(activity, 8, 2);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, find.getVisibility());
        assertEquals(0, shadowOf(webView(tab)).getGoBackInvocations());
    }

    @Test
    public void completionsTakeAtMostFourTitleAndFourUrlMatchesOncePerUrl() {
        history("Owl both", "https://owl-both.example/");
        for (int i = 0; i < 6; i++) {
            history("Owl " + i, "https://t" + i + ".example/");
            history("Other " + i, "https://owl" + i + ".example/");
        }
        ListView list = complete(launch(), "owl");
        assertEquals(List.of("https://owl-both.example/", "https://t0.example/", "https://t1.example/", "https://t2.example/",
                "https://owl0.example/", "https://owl1.example/", "https://owl2.example/", "https://owl3.example/"),
                urls(list));
    }

    @Test
    public void aPageThatFailsIsNotRecordedButTheNextOneIs() {
        MainActivity activity = launch();
        go(activity, "https://down.example/");
        BrowserFragment tab = tab(activity);
        WebView view = webView(tab);
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://down.example/", null);
        shadowOf(view).getWebViewClient().onReceivedError(view, mainFrame("https://down.example/"), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://down.example/");
        assertEquals(0, LitePal.findAll(History.class).size());
        renderPage(tab, "https://up.example/", "Up");
        assertEquals("https://up.example/", LitePal.findAll(History.class).get(0).getUrl());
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
        engines.forEach((engine, url) -> {
            assertEquals(url, UrlUtils.getSearchUrl(engine));
            assertEquals(url, UrlUtils.getSearchUrl(engine.toLowerCase()));
        });
        assertEquals("https://www.google.com/search?q=", UrlUtils.getSearchUrl("unknown"));
    }

    /** Records the find and stop calls that Robolectric's web view ignores. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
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
        return ((RecordingWebView) Shadow.extract(webView(tab))).calls;
    }

    private static View openAddressBar(MainActivity activity) {
        BrowserFragment tab = tab(activity);
        click(tab, tab.getIsHome() ? R.id.input_hint : R.id.txt_page_title);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InputUrlFragment) {
                return f.requireView();
            }
        }
        throw new AssertionError("no address bar");
    }

    private static void go(MainActivity activity, String text) {
        View input = openAddressBar(activity);
        ((EditText) input.findViewById(R.id.edt_url)).setText(text);
        input.findViewById(R.id.ll_search).performClick();
        idle();
    }

    private static ListView complete(MainActivity activity, String text) {
        View input = openAddressBar(activity);
        ((EditText) input.findViewById(R.id.edt_url)).setText(text);
        assertEquals(View.GONE, input.findViewById(R.id.input_url_history).getVisibility());
        ListView list = input.findViewById(R.id.complete_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    private static String lastUrl(MainActivity activity) {
        return shadowOf(webView(tab(activity))).getLastLoadedUrl();
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void menu(MainActivity activity, int... positions) {
        click(tab(activity), R.id.rl_bt_list);
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        AdapterView<?> grid = menu.requireDialog().findViewById(R.id.bt_menu_grid);
        for (int position : positions) {
            grid.performItemClick(null, position, position);
            idle();
        }
    }

    private static void click(BrowserFragment tab, int id) {
        tab.requireView().findViewById(id).performClick();
        idle();
    }

    /** Plays a page scroll by dy pixels as the web view reports it to its nested scrolling parents. */
    private static void scroll(WebView view, int dy) {
        view.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        view.dispatchNestedPreScroll(0, dy, new int[2], new int[2]);
        view.stopNestedScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int drawable(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    private static void history(String title, String url) {
        History history = new History();
        history.setTitle(title);
        history.setUrl(url);
        history.setCreatedAt(new Date());
        history.save();
    }

    private static List<InputHistory> inputHistory() {
        return LitePal.order("createdat desc").find(InputHistory.class);
    }

    private static List<String> titles(ListView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((InputHistory) rows.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static List<String> urls(ListView list) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            urls.add(((InputComplete) list.getAdapter().getItem(i)).getUrl());
        }
        return urls;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
