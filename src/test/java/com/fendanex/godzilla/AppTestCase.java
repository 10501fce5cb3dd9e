package com.fendanex.godzilla;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.fendanex.godzilla.fragments.BrowserFragment;
import com.fendanex.godzilla.utils.AdBlocker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as the launcher does and plays the parts that Robolectric has no engine for
 * (the web page renderer, a server on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    /** Every start reads the ad list: from this machine, an empty one unless a test serves its own. */
    @Before
    public void serveEmptyAdList() throws IOException {
        AdBlocker.listUrl = serve("text/plain", "") + "/adblock.txt";
    }

    @After
    public void tearDownApp() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the test
            }
        }
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static BrowserFragment tab(MainActivity activity) {
        return activity.getCurrentBrowserFragment();
    }

    protected static WebView webView(BrowserFragment fragment) {
        return fragment.getAgentWeb().getWebCreator().getWebView();
    }

    /** Plays the renderer: the page starts, gets its title and finishes loading. */
    protected static void renderPage(BrowserFragment fragment, String url, String title) {
        WebView view = webView(fragment);
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    /** Serves the given body at every path on 127.0.0.1 and returns the server's base URL. */
    protected String serve(String contentType, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected String serve(String contentType, String body) throws IOException {
        return serve(contentType, body.getBytes(StandardCharsets.UTF_8));
    }
}
