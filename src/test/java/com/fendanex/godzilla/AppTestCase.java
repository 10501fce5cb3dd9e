/*
 * Base for the app's Robolectric UI tests. Each test begins with AdBlocker and SuggestGoogle
 * pointed at local servers that send empty answers, so nothing reaches the network unless a test
 * serves its own content. Activities are started through controllers recorded in a list, and after
 * the test those controllers and every local server are torn down. The helpers act as a user
 * would, such as tapping the menu, the tab manager or the settings, and they play the parts
 * Robolectric lacks by calling the app's own WebView clients. Every helper that taps something
 * calls idle() afterwards, so posted main-looper work has run before the test asserts.
 */
package com.fendanex.godzilla;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fendanex.godzilla.fragments.BrowserFragment;
import com.fendanex.godzilla.utils.AdBlocker;
import com.fendanex.godzilla.utils.SuggestGoogle;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as the launcher does and plays the parts that Robolectric has no engine for
 * (the web page renderer, a server on 127.0.0.1), with the user's common steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    /** Positions in the bottom menu's main grid. */
    protected static final int BOOKMARK = 0, BOOKMARKS_HISTORY = 1, DOWNLOADS = 2, SETTINGS = 3, NIGHT = 4,
            INCOGNITO = 5, DESKTOP = 6, FULL_SCREEN = 7, TOOLBOX = 8, QUIT = 9;
    /** Positions in the toolbox grid (menu TOOLBOX). */
    protected static final int SHARE = 0, SAVE_PAGE = 1, FIND = 2, INSPECT = 4, TRANSLATE = 5, READER = 6;

    /**
     * Every started activity in start order. tearDownApp destroys them, and recreate finds its
     * activity here.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Every server started by serve, stopped after the test.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    /**
     * Every start reads the ad list and typing asks for suggestions: both from this machine, empty
     * unless a test serves its own.
     */
    @Before
    public void serveLocalServices() throws IOException {
        // serve answers every path with the same body, so the appended path reaches the same empty
        // list.
        AdBlocker.listUrl = serve("text/plain", "") + "/adblock.txt";
        // An empty suggestion reply, so typing in the address bar produces no suggestions.
        SuggestGoogle.suggestUrl = serve("application/json", "[\"\",[]]") + "/?q=";
    }

    @After
    public void tearDownApp() {
        for (ActivityController<?> controller : controllers) {
            try {
                // A test may already have finished or destroyed the activity. The lifecycle call
                // then throws, and that is ignored.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the test
            }
        }
        for (HttpServer server : servers) {
            // A zero delay stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the app with a link opened from outside (a VIEW intent). */
    protected MainActivity launch(String url) {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected MainActivity launch(Intent intent) {
        return start(MainActivity.class, intent);
    }

    /** Starts the link's page and plays its rendering with the title. */
    protected MainActivity openPage(String url, String title) {
        MainActivity activity = launch(url);
        // The VIEW intent asks the tab to load the URL. renderPage then plays the page's start,
        // title and finish, since nothing real loads.
        renderPage(tab(activity), url, title);
        return activity;
    }

    /** Starts any of the app's activities; it is destroyed after the test. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() brings the activity to resumed. idle then runs work it posted while starting.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Re-creates the activity from its saved state, as the system does after it was killed; returns the new one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : controllers) {
            // Compared by identity. After recreate the controller holds a new instance, so the old
            // reference no longer matches and callers must use the returned one.
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                return (T) controller.get();
            }
        }
        throw new AssertionError("not started by the test");
    }

    protected static void idle() {
        // Runs only the tasks that are due now. The looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run while its clock moves on by the time (for delayed work). */
    protected static void idle(Duration time) {
        // Moves the looper clock forward and runs the delayed tasks that come due on the way. For
        // example, 500 ms runs a task posted with a 300 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Waits up to 10 s for work on other threads, letting the main looper and its clock run meanwhile. */
    protected static void waitFor(BooleanSupplier done) {
        // The deadline is real time, measured with nanoTime so wall-clock changes don't affect it.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!done.getAsBoolean()) {
            // Fails with "timed out" once the condition is still false after the deadline.
            assertTrue("timed out", System.nanoTime() < end);
            try {
                // Each round sleeps 50 ms of real time for the other threads and then advances the
                // looper clock by 100 ms. Up to about 200 rounds in 10 s can move the looper some
                // 20 s ahead.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Turns an interruption into a test failure.
                throw new AssertionError(e);
            }
            idle(Duration.ofMillis(100));
        }
    }

    protected static BrowserFragment tab(MainActivity activity) {
        return activity.getCurrentBrowserFragment();
    }

    protected static WebView webView(BrowserFragment fragment) {
        return fragment.getAgentWeb().getWebCreator().getWebView();
    }

    /** The URL the current tab's web view was asked to load last. */
    protected static String lastUrl(MainActivity activity) {
        return shadowOf(webView(tab(activity))).getLastLoadedUrl();
    }

    /** Plays the renderer: the page starts, gets its title and finishes loading. */
    protected static void renderPage(BrowserFragment fragment, String url, String title) {
        WebView view = webView(fragment);
        // The URL is put into the shadow's history as a real load would do, so the app's history
        // and back handling see the page.
        shadowOf(view).pushEntryToHistory(url);
        // Calls go to the clients the app installed, in the order a real load uses: started,
        // title, finished. After that, idle runs what they posted.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    /** A request of the page, as the renderer hands it to the web view's client. */
    protected static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request. hasGesture follows mainFrame, so a main-frame request counts as a
        // user tap and a sub-resource does not, and it has no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return mainFrame; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Taps the bottom bar's list button, then the menu items at the positions in turn (e.g.
     * TOOLBOX, FIND); returns the menu's grid.
     */
    protected static GridView menu(MainActivity activity, int... positions) {
        tab(activity).requireView().findViewById(R.id.rl_bt_list).performClick();
        idle();
        // The bottom menu is a DialogFragment added under the tag "dialog".
        DialogFragment menu = fragment(activity, "dialog");
        GridView grid = menu.requireDialog().findViewById(R.id.bt_menu_grid);
        for (int position : positions) {
            // The adapter builds a fresh row view, so the grid doesn't need to be laid out first.
            // Position and id are the same number.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
            // The looper runs between taps, so the result of one tap, such as the toolbox grid, is
            // in place before the next position is clicked.
            idle();
        }
        return grid;
    }

    /** Opens the settings screen from the menu and returns its view. */
    protected static View settings(MainActivity activity) {
        menu(activity, SETTINGS);
        // The settings screen is the fragment tagged "settings_fragment".
        return fragment(activity, "settings_fragment").requireView();
    }

    /** Taps the tabs button, which opens the tab manager. */
    protected static void openManager(MainActivity activity) {
        tab(activity).requireView().findViewById(R.id.fl_bt_tabs).performClick();
        idle();
    }

    /** Taps the tabs button, then the tab manager's add button. */
    protected static void newTab(MainActivity activity) {
        openManager(activity);
        // The tab manager is the fragment tagged "TAB_MANAGE_FRAGMENT", and it is added by the tap
        // in openManager.
        fragment(activity, "TAB_MANAGE_FRAGMENT").requireView().findViewById(R.id.tabs_add).performClick();
        idle();
    }

    /** Taps the home page's shortcut tile at the position. */
    protected static void openShortcut(MainActivity activity, int position) {
        // A GridView creates its child views only during layout. Without this, getChildAt would
        // return null. Child index equals adapter position only while the first visible tile is
        // tile 0.
        layout(activity.getWindow().getDecorView());
        GridView tiles = tab(activity).requireView().findViewById(R.id.sites_grid);
        tiles.performItemClick(tiles.getChildAt(position), position, position);
        idle();
    }

    /** The fragment added under the tag; fails when there is none. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing screen is named in the report.
        assertNotNull(tag, fragment);
        return (T) fragment;
    }

    /** The content of the popup window shown last. */
    protected static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails if the popup was dismissed already.
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** Lays the view out on the whole screen (720 x 1280), so that lists make their rows. */
    protected static View layout(View root) {
        // 720 x 1280 px equals the configured 360 x 640 dp at the xhdpi factor of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    protected static String text(View parent, int id) {
        // The id must belong to a TextView under parent. Otherwise the cast or the null view
        // fails.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The drawable resource the image view at the id shows. */
    protected static int drawableRes(View parent, int id) {
        // Asks the drawable's shadow which resource it was made from, so the test can compare it
        // with an R.drawable id.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        // The same preferences file the app uses, named by the pref_file_name string resource.
        return context.getSharedPreferences(context.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    protected static void grant(String... permissions) {
        // Permissions are granted on the application shadow, so the app's permission checks pass
        // without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Serves the given body at every path on 127.0.0.1 and returns the server's base URL. */
    protected String serve(String contentType, byte[] body) throws IOException {
        // Port 0 makes the system choose a free port, and the real one is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // A HEAD request, such as the one from ContentSearch, gets headers only.
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 means no body. For HttpServer, a length of 0 means chunked encoding,
            // so an empty body still reads as empty.
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing ends the exchange, including a HEAD exchange whose body stream was never
            // opened.
            exchange.close();
        });
        server.start();
        servers.add(server);
        // The base URL has no trailing slash, so callers append paths that start with "/".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected String serve(String contentType, String body) throws IOException {
        // Strings are served as UTF-8 bytes.
        return serve(contentType, body.getBytes(StandardCharsets.UTF_8));
    }
}
