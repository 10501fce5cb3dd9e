/*
 * Robolectric tests of downloads through FileDownloader against local HTTP servers, the downloads
 * screen, pages saved as archives, the video bar of a page and pausing of the player.
 * playTheDevice supplies what the test runtime lacks and must run before any download;
 * openPage(url) calls it first. startLinkDownload plays a page's download request and taps save on
 * the confirm sheet, while row, rowView, notification and action read back the database row, the
 * list item and the notification. A latch shared by stallingServe and the tests holds back the
 * second half of a ranged body until released, and stopDownloads undoes each test's service,
 * server and StrictMode state.
 */
package com.fendanex.godzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fendanex.godzilla.models.DownloadFile;
import com.fendanex.godzilla.receivers.MyBroadcastReceiver;
import com.fendanex.godzilla.video.VideoPlayerActivity;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Downloads and saved pages, videos found on a page, pausing the player. */
public class DownloadsVideoTest extends AppTestCase {

    /**
     * While its count is 1, the stalling server cuts ranged answers at half the body; it is opened
     * by countDown in a test or in stopDownloads.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<?> service;
    private HttpServer stallingServer;
    private ExecutorService serverThreads;

    @After
    public void stopDownloads() {
        // playTheDevice switches this static StrictMode setting on, so it is switched off after
        // every test.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        // FileDownloader's state is static: the next test starts its own service.
        if (service != null) {
            // Pausing before destroying the service keeps a running task from writing on after the
            // test.
            FileDownloader.getImpl().pauseAll();
            service.destroy();
        }
        // Releasing the latch lets any stalled handler finish; shutdownNow then interrupts the
        // server's threads.
        release.countDown();
        if (stallingServer != null) {
            stallingServer.stop(0);
            serverThreads.shutdownNow();
        }
    }

    @Test
    public void linkDownloadIsSavedUnderAFreeNameAndCompletes() throws Exception {
        // Any path of this server answers with 5000 zero bytes typed as PDF.
        String base = serve("application/pdf", new byte[5000]);
        MainActivity activity = openPage(base + "/page");

        // Status 2 is the completed status in these tests. The saved size and the file both hold
        // all 5000 bytes, and the finished notification has no actions.
        startLinkDownload(activity, base + "/files/report.pdf", "application/pdf");
        int id = row("report.pdf").getTaskId();
        waitFor(() -> row("report.pdf").getStatus() == 2);
        assertEquals(5000, row("report.pdf").getSavedSize());
        assertEquals(5000, new File(downloads(), "report.pdf").length());
        assertEquals(activity.getString(R.string.dl_completed), ShadowToast.getTextOfLatestToast());
        Notification done = notification(activity, id);
        assertEquals(activity.getString(R.string.dl_completed), done.extras.getString(Notification.EXTRA_TEXT));
        assertNull(done.actions);

        // report.pdf already exists, so the same link is saved as "report (1).pdf".
        startLinkDownload(activity, base + "/files/report.pdf", "application/pdf");
        waitFor(() -> row("report (1).pdf") != null && row("report (1).pdf").getStatus() == 2);
        assertEquals(5000, new File(downloads(), "report (1).pdf").length());
    }

    @Test
    public void imageLinkDownloadCompletesAsAnyOther() throws Exception {
        String base = serve("image/png", new byte[3000]);
        MainActivity activity = openPage(base + "/page");

        startLinkDownload(activity, base + "/trail-map.png", "image/png");
        waitFor(() -> row("trail-map.png").getStatus() == 2);
        assertEquals(3000, new File(downloads(), "trail-map.png").length());
        assertEquals(activity.getString(R.string.dl_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationPausesResumesAndOpensTheDownloads() throws Exception {
        // The stalling server answers any path with the same body, so "page" and "first.zip" are
        // derived from the same base.
        String url = stallingServe(new byte[100_000]) + "/big.zip";
        MainActivity activity = openPage(url.replace("big.zip", "page"));
        // A first download runs on: the second one's actions act on the second.
        startLinkDownload(activity, url.replace("big", "first"), "application/zip");
        waitFor(() -> action(activity, row("first.zip").getTaskId()) != null);
        startLinkDownload(activity, url, "application/zip");
        int id = row("big.zip").getTaskId();

        waitFor(() -> action(activity, id) != null);
        assertEquals("Pause", action(activity, id).title.toString());
        // Handing the action's saved intent to onNewIntent plays a tap on Pause. Status 3 is
        // paused, after which the same action reads Resume.
        activity.onNewIntent(shadowOf(action(activity, id).actionIntent).getSavedIntent());
        waitFor(() -> row("big.zip").getStatus() == 3);
        waitFor(() -> action(activity, id) != null);
        assertEquals("Resume", action(activity, id).title.toString());

        // Opening the latch before resuming lets the resumed range be answered in full, so the
        // file ends at 100000 bytes.
        release.countDown();
        activity.onNewIntent(shadowOf(action(activity, id).actionIntent).getSavedIntent());
        waitFor(() -> row("big.zip").getStatus() == 2);
        assertEquals(100_000, new File(downloads(), "big.zip").length());

        // The notification's content intent opens the downloads screen listing both downloads,
        // first.zip and big.zip.
        activity.onNewIntent(shadowOf(notification(activity, id).contentIntent).getSavedIntent());
        idle(Duration.ofMillis(500));
        assertEquals(2, ((RecyclerView) screen(activity).findViewById(R.id.dl_list)).getAdapter().getItemCount());
    }

    @Test
    public void downloadsScreenListsPausesResumesOpensAndDeletes() throws Exception {
        String base = serve("application/pdf", new byte[5000]);
        String big = stallingServe(new byte[100_000]) + "/big.zip";
        MainActivity activity = openPage(base + "/page");
        menu(activity, DOWNLOADS);
        assertEquals(View.VISIBLE, screen(activity).findViewById(R.id.no_item_layout).getVisibility());

        // The page starts a download while the empty list is open.
        startLinkDownload(activity, base + "/files/report.pdf", "application/pdf");
        waitFor(() -> row("report.pdf").getStatus() == 2);
        screen(activity).findViewById(R.id.common_topbar_back).performClick();
        idle();
        menu(activity, DOWNLOADS);
        // 5000 bytes show as 4.88KB (5000 / 1024 = 4.88). A completed row shows the same saved and
        // total size, hides dl_operate_btn and gets the document icon for a PDF.
        View report = rowView(activity, 0);
        assertEquals("4.88KB", text(report, R.id.saved_size));
        assertEquals("4.88KB", text(report, R.id.file_size));
        assertEquals(R.drawable.ic_dl_doc, drawableRes(report, R.id.file_type_img));
        assertEquals(View.GONE, report.findViewById(R.id.dl_operate_btn).getVisibility());
        // Tapping a completed row starts ACTION_VIEW on the file, with read permission granted and
        // the row's MIME type.
        report.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("report.pdf", view.getData().getLastPathSegment());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("application/pdf", view.getType());

        // A running download: tapping pauses it, tapping again resumes it to the end.
        startLinkDownload(activity, big, "application/zip");
        // Rows are listed oldest first, so big.zip is row 1. A progress above 0 means the first
        // half has arrived and the server is stalling.
        waitFor(() -> rowView(activity, 1) != null
                && ((ProgressBar) rowView(activity, 1).findViewById(R.id.downProg)).getProgress() > 0);
        rowView(activity, 1).performClick();
        waitFor(() -> row("big.zip").getStatus() == 3);
        release.countDown();
        rowView(activity, 1).performClick();
        waitFor(() -> row("big.zip").getStatus() == 2);
        assertEquals(100_000, new File(downloads(), "big.zip").length());

        // Long press selects; a checked row goes with its file only when asked, then all rows without theirs.
        rowView(activity, 1).performLongClick();
        idle();
        assertEquals(activity.getString(R.string.selected_none), text(screen(activity), R.id.common_toolbar_title));
        ((CheckBox) rowView(activity, 0).findViewById(R.id.dl_item_checkbox)).setChecked(true);
        idle();
        assertEquals(activity.getString(R.string.selected_num, 1), text(screen(activity), R.id.common_toolbar_title));
        // Cleared without its file, the report.pdf row goes but the file stays.
        clear(activity, false);
        assertEquals(activity.getString(R.string.dl_delete_success), ShadowToast.getTextOfLatestToast());
        assertNull(row("report.pdf"));
        assertTrue(new File(downloads(), "report.pdf").exists());
        // The kept file still holds the name.
        startLinkDownload(activity, base + "/files/report.pdf", "application/pdf");
        waitFor(() -> row("report (1).pdf") != null && row("report (1).pdf").getStatus() == 2);
        // After report.pdf's row is gone, big.zip is row 0 and the new "report (1).pdf" is row 1;
        // cleared with its file, both the row and the file go.
        rowView(activity, 1).performLongClick();
        ((CheckBox) rowView(activity, 1).findViewById(R.id.dl_item_checkbox)).setChecked(true);
        clear(activity, true);
        assertNull(row("report (1).pdf"));
        assertFalse(new File(downloads(), "report (1).pdf").exists());
        // This third clear, with no row ticked, removes the remaining big.zip row and keeps its
        // file, leaving the list empty.
        clear(activity, false);
        assertNull(row("big.zip"));
        assertTrue(new File(downloads(), "big.zip").exists());
        assertEquals(View.VISIBLE, screen(activity).findViewById(R.id.no_item_layout).getVisibility());
    }

    @Test
    public void aDownloadStartedWhileTheEmptyListIsOpenShowsAtOnce() throws Exception {
        // A server that never answers: the row can only come from the start of the download.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            MainActivity activity = openPage(serve("text/html", "") + "/page");
            menu(activity, DOWNLOADS);
            // There is no wait: the row must be in the list as soon as the sheet's save is
            // handled.
            startLinkDownload(activity, "http://127.0.0.1:" + silent.getLocalPort() + "/slow.zip", "application/zip");
            assertEquals(View.VISIBLE, screen(activity).findViewById(R.id.dl_list).getVisibility());
            assertEquals(View.GONE, screen(activity).findViewById(R.id.no_item_layout).getVisibility());
            assertEquals("slow.zip", text(rowView(activity, 0), R.id.file_name));
        }
    }

    @Test
    public void checkedRowsStayCheckedWhileTheListScrolls() {
        // 20 completed rows, each with its own task id and dates one second apart.
        for (int i = 0; i < 20; i++) {
            DownloadFile file = new DownloadFile();
            file.setFileName("file" + i + ".zip");
            file.setMimeType("application/zip");
            file.setStatus(2);
            file.setTaskId(1000 + i);
            file.setDownloadDate(new Date(i * 1000L));
            file.save();
        }
        MainActivity activity = launch();
        menu(activity, DOWNLOADS);
        rowView(activity, 0).performLongClick();
        idle();
        ((CheckBox) rowView(activity, 0).findViewById(R.id.dl_item_checkbox)).setChecked(true);
        RecyclerView list = screen(activity).findViewById(R.id.dl_list);
        // Scrolling 20 steps down and 20 back, with a layout pass after each, makes the list
        // recycle row 0's holder and bind it again.
        for (int dy : new int[]{200, -200}) {
            for (int i = 0; i < 20; i++) {
                list.scrollBy(0, dy);
                layout(list);
            }
        }
        idle();
        // The check must survive the rebinding, both in the count and on the box.
        assertEquals(activity.getString(R.string.selected_num, 1), text(screen(activity), R.id.common_toolbar_title));
        assertTrue(((CheckBox) rowView(activity, 0).findViewById(R.id.dl_item_checkbox)).isChecked());
    }

    @Test
    @Config(shadows = ArchivingWebView.class)
    public void savedPageIsListedAndOpensInTheTab() throws Exception {
        String base = serve("text/html", "<html></html>");
        MainActivity activity = openPage(base + "/page");
        renderPage(tab(activity), base + "/page", "Tides 4/5");
        menu(activity, TOOLBOX, SAVE_PAGE);

        // The web view writes the archive and reports where.
        ArchivingWebView archiver = (ArchivingWebView) shadowOf(webView(tab(activity)));
        // The title "Tides 4/5" gives the file name "Tides 4_5.mht" in Downloads, with "/"
        // replaced, and the full path is what the shadow gets as basename.
        assertEquals(new File(downloads(), "Tides 4_5.mht").getPath(), archiver.path);
        // The test writes the 300-byte archive as the web view would, then reports its path
        // through the kept callback.
        try (FileOutputStream out = new FileOutputStream(archiver.path)) {
            out.write(new byte[300]);
        }
        archiver.callback.onReceiveValue(archiver.path);
        // The saved page gets a completed row whose size is that of the written file.
        assertEquals(activity.getString(R.string.dl_page_success), ShadowToast.getTextOfLatestToast());
        DownloadFile page = row("Tides 4_5.mht");
        assertEquals(2, page.getStatus());
        assertEquals(300, page.getFileSize());

        // An archive that the web view could not write gives no row, and says so.
        menu(activity, TOOLBOX, SAVE_PAGE);
        // A null path means the archive was not written: a failed toast and still only one row.
        archiver.callback.onReceiveValue(null);
        assertEquals(activity.getString(R.string.dl_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LitePal.findAll(DownloadFile.class).size());

        menu(activity, DOWNLOADS);
        // A saved page has the web page icon. Tapping it closes the downloads screen and loads the
        // archive's file: URL in the tab.
        assertEquals(R.drawable.ic_dl_webpage, drawableRes(rowView(activity, 0), R.id.file_type_img));
        rowView(activity, 0).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("download_fragment"));
        String loaded = lastUrl(activity);
        assertTrue(loaded, loaded.startsWith("file:") && loaded.endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/Tides 4_5.mht"));
    }

    @Test
    public void videoOnThePageShowsTheBarToPlayOrDownload() throws Exception {
        String base = serve("video/mp4", new byte[2048]);
        MainActivity activity = openPage(base + "/page");
        WebView view = webView(tab(activity));
        String title = view.getTitle();
        // Loading an mp4 resource shows the video bar; it appears asynchronously, hence the wait.
        shadowOf(view).getWebViewClient().onLoadResource(view, base + "/clip.mp4");
        View bar = tab(activity).requireView().findViewById(R.id.videoBar);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(base + "/clip.mp4", text(bar, R.id.videoBar_url));

        // Play starts VideoPlayerActivity with the page's title and the video URL as extras.
        bar.findViewById(R.id.video_play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(title, play.getStringExtra("video_title"));
        assertEquals(base + "/clip.mp4", play.getStringExtra("video_url"));

        // Download from the bar opens the same confirm sheet, named from the video URL.
        bar.findViewById(R.id.download_video).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dl_confirm") != null);
        DialogFragment sheet = fragment(activity, "dl_confirm");
        assertEquals("clip.mp4", text(sheet.requireView(), R.id.download_name));
    }

    @Test
    public void audioBecomingNoisyPausesThePlayer() {
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The manifest must route the noisy broadcast to MyBroadcastReceiver, which is what pauses
        // the player below.
        assertEquals(MyBroadcastReceiver.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(noisy, 0).get(0).activityInfo.name);
        Intent play = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("video_title", "Clip").putExtra("video_url", "file:///clip.mp4");
        // The player sets the URI from the extra and starts at once.
        VideoPlayerActivity player = start(VideoPlayerActivity.class, play);
        VideoView video = player.findViewById(R.id.video_player_view);
        assertEquals("Clip", text(player.getWindow().getDecorView(), R.id.video_player_title));
        assertEquals("file:///clip.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        RuntimeEnvironment.getApplication().sendBroadcast(noisy);
        idle();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    /** Plays the web view's archive writer: keeps where the page is to go and whom to tell. */
    @Implements(WebView.class)
    public static class ArchivingWebView extends ShadowWebView {
        /**
         * Both fields are set only by saveWebArchive and stay null until the page is saved.
         */
        String path;
        ValueCallback<String> callback;

        @Implementation
        protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
            this.path = basename;
            this.callback = callback;
        }
    }

    /** Opens the link's page on the device below. */
    private MainActivity openPage(String url) {
        // Runs before the page opens, so the download service and storage are ready when a
        // download starts.
        playTheDevice();
        return openPage(url, "Page");
    }

    /**
     * Plays the device's part: FileDownloader's service runs (Robolectric starts none), the public
     * Downloads folder is inside the external storage and it has room (Robolectric reports none),
     * and file URIs may not leave the app (as for any app targeting Android 7 or later).
     */
    private void playTheDevice() {
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // Flags 0 and start id 1 play a first plain start of the service.
        service = Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        // Batched callbacks keep static state that a message dropped between tests would jam.
        FileDownloader.disableAvoidDropFrame();
        // Points the public folders at external storage, so downloads() resolves to its Download
        // folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registers 1000 total, free and available blocks for the Downloads folder, so a free
        // space check finds room.
        ShadowStatFs.registerStats(downloads(), 1000, 1000, 1000);
    }

    /** A link of the page leads to a download: the sheet shows the URL's name; saving starts it. */
    private static void startLinkDownload(MainActivity activity, String url, String mime) {
        // A second since the last progress shown (MainActivity shows one a second).
        idle(Duration.ofSeconds(1));
        WebView view = webView(tab(activity));
        // The arguments are URL, user agent, no content disposition, MIME type and a content
        // length of 0.
        shadowOf(view).getDownloadListener().onDownloadStart(url, "ua", null, mime, 0);
        idle();
        DialogFragment sheet = fragment(activity, "dl_confirm");
        // For example, ".../files/report.pdf" shows as "report.pdf" on the sheet.
        assertEquals(Uri.parse(url).getLastPathSegment(), text(sheet.requireView(), R.id.download_name));
        sheet.requireView().findViewById(R.id.save_to_downloads_layout).performClick();
        idle();
    }

    /** Taps the clear button and confirms, ticking "also delete the files" when asked. */
    private static void clear(MainActivity activity, boolean files) {
        screen(activity).findViewById(R.id.circleBtn_download).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (files) {
            // Item 0 of the dialog's list is the "also delete the files" tick, clicked with a
            // fresh view from its adapter.
            AdapterView<?> items = dialog.getListView();
            items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View screen(MainActivity activity) {
        return fragment(activity, "download_fragment").requireView();
    }

    private static View rowView(MainActivity activity, int position) {
        // A layout pass first binds the holders. A position with no holder gives null, which the
        // waits above retry on.
        RecyclerView list = (RecyclerView) layout(screen(activity).findViewById(R.id.dl_list));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Serves the body by ranges as a file server does, but a download asked for before release
     * gets only its first half, and the connection is dropped at release.
     */
    private String stallingServe(byte[] body) throws IOException {
        serverThreads = Executors.newCachedThreadPool();
        stallingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stallingServer.setExecutor(serverThreads);
        stallingServer.createContext("/", exchange -> {
            // The Range header is "bytes=from-to" or "bytes=from-". The limit -1 keeps the empty
            // end, so "bytes=0-" gives ["0", ""] and to becomes 99999.
            String[] range = exchange.getRequestHeaders().getFirst("Range").replace("bytes=", "").split("-", -1);
            int from = Integer.parseInt(range[0]);
            int to = range[1].isEmpty() ? body.length - 1 : Integer.parseInt(range[1]);
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            // 206 declares to + 1 - from bytes, for example 100000 for 0-99999.
            exchange.sendResponseHeaders(206, to + 1 - from);
            // A single-byte range (to == from) is answered in full even while the latch is closed.
            boolean stall = to > from && release.getCount() > 0;
            try (OutputStream out = exchange.getResponseBody()) {
                // A stalled answer writes only up to half the body, for example 50000 bytes from
                // 0, then waits for release. The body is closed short of its declared length,
                // which the client sees as a dropped connection.
                out.write(body, from, (stall ? body.length / 2 : to + 1) - from);
                out.flush();
                if (stall) {
                    // The wait ends at release or after 10 seconds, whichever comes first.
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client hung up
            }
            exchange.close();
        });
        stallingServer.start();
        return "http://127.0.0.1:" + stallingServer.getAddress().getPort();
    }

    private static DownloadFile row(String name) {
        // Returns null when no row has that name, which the deletion asserts rely on.
        return LitePal.where("fileName=?", name).findFirst(DownloadFile.class);
    }

    private static File downloads() {
        // Resolves under the folder set in playTheDevice.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private static Notification notification(MainActivity activity, int id) {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static Notification.Action action(MainActivity activity, int id) {
        Notification n = notification(activity, id);
        // Returns null while there is no notification or it has no actions, as for a completed
        // download; the waits poll on this.
        return n == null || n.actions == null ? null : n.actions[0];
    }
}
