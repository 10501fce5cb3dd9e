/*
 * Runs a tabbed browser in one activity. Each tab is a BrowserFragment in mBrowserFragmentList
 * backed by a saved Tab row, and curBrowserIndex, also kept in preferences, picks the tab shown in
 * main_container. onCreate restores the saved tabs or makes a fresh one, gives an incoming URL a
 * tab of its own, and adds starter shortcuts once. Fragments send string actions to
 * onFragmentInteraction, which swaps fragments through transactions and toggles the night,
 * incoming-privacy and desktop preferences. A single download listener copies task progress into
 * DownloadFile rows, notifications and EventBus messages. Notification intents pause or resume
 * tasks or open the download list.
 */
package com.fendanex.godzilla;

import android.app.PictureInPictureParams;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.fendanex.godzilla.controllers.BookmarkController;
import com.fendanex.godzilla.controllers.ShortcutController;
import com.fendanex.godzilla.fragments.BackupFragment;
import com.fendanex.godzilla.fragments.BookmarkHistoryFragment;
import com.fendanex.godzilla.fragments.BottomDialogFragment;
import com.fendanex.godzilla.fragments.BrowserFragment;
import com.fendanex.godzilla.fragments.ClearDataFragment;
import com.fendanex.godzilla.fragments.DownloadFragment;
import com.fendanex.godzilla.fragments.InputUrlFragment;
import com.fendanex.godzilla.fragments.ReaderFragment;
import com.fendanex.godzilla.fragments.SettingsFragment;
import com.fendanex.godzilla.fragments.TabManageFragment;
import com.fendanex.godzilla.helper.NotificationHelper;
import com.fendanex.godzilla.interfaces.OnFragmentInteractionListener;
import com.fendanex.godzilla.models.DownloadFile;
import com.fendanex.godzilla.models.DownloadMessage;
import com.fendanex.godzilla.models.Shortcut;
import com.fendanex.godzilla.models.Tab;
import com.fendanex.godzilla.utils.AdBlocker;
import com.fendanex.godzilla.utils.AdsManager;
import com.fendanex.godzilla.utils.UrlUtils;
import com.fendanex.godzilla.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportActivity;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Acts as the single host for every fragment the app shows, and as the callback target those
 * fragments reach through OnFragmentInteractionListener. Nearly all navigation goes through
 * onFragmentInteraction, so the activity alone owns the tab list and decides which tab is visible.
 */
public class MainActivity extends SupportActivity implements View.OnClickListener, OnFragmentInteractionListener {

    private InputUrlFragment mInputUrlFragment;
    private TabManageFragment mTabManageFragment;
    private BookmarkHistoryFragment mBookmarkHistoryFragment;
    private SettingsFragment mSettingsFragment;
    private BackupFragment mBackupFragment;
    private ClearDataFragment mClearDataFragment;
    private DownloadFragment mDownloadFragment;
    private ReaderFragment mReaderFragment;
    /**
     * Holds one fragment per open tab, in display order. curBrowserIndex points into this list.
     * getCurrentBrowserFragment resets an index past the end to 0, so at least one tab must be
     * present whenever the current tab is read.
     */
    private List<BrowserFragment> mBrowserFragmentList;
    private int curBrowserIndex;
    private AdsManager adsManager;
    private ShortcutController shortcutController;
    private BookmarkController bookmarkController;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Loaded once in onCreate. addShortcut treats the last entry as a fixed trailing item and
     * inserts new shortcuts just before it, and hiddenWebChromeClient relies on that same
     * position.
     */
    private List<Shortcut> shortcuts;
    /**
     * Created on the first addShortcut call with a loadable URL and reused after that. It lives
     * inside the hidden_webview container and only exists so hiddenWebChromeClient can receive a
     * site icon.
     */
    private AgentWeb hiddenAgentWeb;
    private CoordinatorLayout hiddenWebView;
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission" +
            ".WRITE_EXTERNAL_STORAGE"};
    private static int REQUEST_PERMISSION_CODE = 1;
    /**
     * Built lazily by getDownloadListener and then shared by every download task this activity
     * starts or resumes.
     */
    private FileDownloadListener mDownloadListener;
    private WebChromeClient hiddenWebChromeClient;
    /**
     * Elapsed-realtime timestamp of the last progress update that was processed. There is one
     * value for the shared listener, so progress from all tasks shares a single one-second window.
     */
    private long lastUpdateTime = 0;

    {
        // Attached to hiddenAgentWeb, so it only sees pages loaded for newly added shortcuts.
        hiddenWebChromeClient = new WebChromeClient() {


            // addShortcut places a new shortcut just before the trailing list entry, so index
            // size-2 is the most recently added one. Example: [A, B, new, last] has size 4, and
            // index 2 is new. The icon is stored as bytes, saved through the controller, and the
            // current tab is then asked to redraw its site list.
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                if (icon != null) {
                    Shortcut newShortcut = shortcuts.get(shortcuts.size() - 2);
                    if (newShortcut != null) {
                        newShortcut.setIcon(Utils.Bitmap2Bytes(icon));
                        shortcutController.update(newShortcut);
                        getCurrentBrowserFragment().updateSite();
                    }
                } else {
                    Log.i("icon", "is null");
                }
                super.onReceivedIcon(view, icon);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated. The launching intent was
        // already handled then, so it is not acted on again.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }


        // The stored night-mode choice is applied before setContentView, and the default is off
        // when the key is missing.
        sp = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
        boolean isNightMode = sp.getBoolean(getString(R.string.pref_key_night_mode), false);
        if (isNightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        setContentView(R.layout.activity_main);

        hiddenWebView = findViewById(R.id.hidden_webview);


        bookmarkController = new BookmarkController();
        shortcutController = new ShortcutController(this);
        // Writes go to the same preference file that sp reads.
        editor = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE).edit();
        // The four starter shortcuts are written only the first time. After that the flag is
        // stored as true, so deleting them later does not bring them back on the next launch.
        boolean isRecommSiteAdded = sp.getBoolean(getString(R.string.pref_key_add_recomm_site), false);
        if (!isRecommSiteAdded) {
            shortcutController.add("Youtube", "https://youtube.com", BitmapFactory.decodeResource(getResources(), R
                    .drawable.youtube));
            shortcutController.add("Facebook", "https://facebook.com", BitmapFactory.decodeResource(getResources(), R
                    .drawable.fb));
            shortcutController.add("Twitter", "https://twitter.com", BitmapFactory.decodeResource(getResources(), R
                    .drawable.twitter));
            shortcutController.add("Google", "https://google.com", BitmapFactory.decodeResource(getResources(), R
                    .drawable.gs));
            editor.putBoolean(getString(R.string.pref_key_add_recomm_site), true);
            editor.apply();
        }
        // Non-null when the activity was started with a data URI, such as a link opened from
        // another app. That URL then gets its own tab below instead of the saved current page.
        Uri uri = getIntent().getData();


        setStatusBarColor();
        // Read after the starter shortcuts are added, so the list already includes them on first
        // launch.
        shortcuts = shortcutController.queryAllWithAdd();

        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams
                .MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        lp.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        mInputUrlFragment = new InputUrlFragment();

        mTabManageFragment = new TabManageFragment();
        mSettingsFragment = new SettingsFragment();
        Transition transition = TransitionInflater.from(this).inflateTransition(android.R.transition.slide_bottom);
        mTabManageFragment.setEnterTransition(transition);
        mTabManageFragment.setExitTransition(new Fade());
        // The saved index may point past the rebuilt list, for example after tabs were removed.
        // getCurrentBrowserFragment falls back to 0 in that case.
        curBrowserIndex = sp.getInt(getString(R.string.pref_key_current_tab), 0);
        mBrowserFragmentList = new ArrayList<>();

        // The restore branch runs only when restoring is enabled (default true) and at least one
        // Tab row exists. Otherwise a single fresh tab is created.
        List<Tab> tabs = LitePal.findAll(Tab.class);
        if (sp.getBoolean(getString(R.string.pref_key_restore_tabs), true) && tabs != null && tabs.size() > 0) {
            // The tab for an incoming URL is added first, at index 0, before the restored tabs,
            // and is the one shown.
            if (uri != null) {
                BrowserFragment browser = newBrowserFragment();
                browser.willOpenUrl = uri.toString();
                curBrowserIndex = 0;
                mBrowserFragmentList.add(browser);
                fragmentTransaction.add(R.id.main_container, browser).hide(browser);
            }
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.get(i);
                // When a URL was opened and the only saved tab is blank, that blank tab is
                // skipped and its row deleted, so the new URL tab is not followed by an empty
                // duplicate, now or at the next start.
                if (uri != null && tabs.size() == 1 && tab.getUrl().isEmpty()) {
                    LitePal.delete(Tab.class, tab.getId());
                    break;
                }
                // Each restored fragment keeps its Tab row id, so later closes and updates act on
                // the same database row.
                BrowserFragment browser = BrowserFragment.newInstance(tab.getUrl(), tab.getTitle(), tab.getId());
                Log.d("Tabs", "tab.getTitle() " + tab.getTitle());
                mBrowserFragmentList.add(browser);
                // Every restored tab is added hidden. Only the current tab is shown by the final
                // transaction, and it loads its page then, as a tap in the tab manager would.
                fragmentTransaction.add(R.id.main_container, browser).hide(browser);
                if (uri == null && i == curBrowserIndex) fragmentTransaction.runOnCommit(browser::openTab);
            }
        } else {
            // newBrowserFragment saves a new blank Tab row first, so even this single tab is
            // restored on the next launch.
            BrowserFragment browser = newBrowserFragment();
            if (uri != null) {
                browser.willOpenUrl = uri.toString();
            }
            mBrowserFragmentList.add(browser);
            // Only one fragment exists in this branch. It is added without a hide, and the final
            // commit shows it.
            fragmentTransaction.add(R.id.main_container, getCurrentBrowserFragment());
        }

        // The ad blocker is started on a separate thread so onCreate does not wait for it.
        adsManager = new AdsManager(this);
        Runnable runnable = () -> AdBlocker.init(MainActivity.this);
        new Thread(runnable).start();
        // All adds and hides queued above are committed together with showing the current tab.
        // Until this commit none of the tab fragments are attached.
        fragmentTransaction.show(getCurrentBrowserFragment()).commit();
    }


    /**
     * Makes the status bar transparent and resets system UI visibility to 0. That clears any
     * earlier light-status-bar or fullscreen flags set by changeStatusBarColor or setFullscreen.
     */
    public void setStatusBarColor() {
        Window window = getWindow();
        //获取DecorView
        View decorView = window.getDecorView();
        //设置statusBar为透明色
        window.setStatusBarColor(Color.TRANSPARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        decorView.setSystemUiVisibility(0);
    }

    /**
     * Paints the status bar with the night background colour or white. The light-status-bar bit is
     * the only visibility flag changed; it is cleared for dark mode and set for light mode.
     */
    public void changeStatusBarColor(boolean isSetDarkMode) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (isSetDarkMode) {
            window.setStatusBarColor(getResources().getColor(R.color.main_bg_night));
        } else {
            window.setStatusBarColor(Color.WHITE);
        }

        // The current flags are read and only one bit is changed, so fullscreen or layout flags
        // already set on the decor view are kept.
        View decorView = window.getDecorView();
        //获取原本的systemUiVisibility数值
        int systemUiVisibility = decorView.getSystemUiVisibility();
        if (!isSetDarkMode) {
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR 的作用是设置状态栏黑色字体图标
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Each callback finds the DownloadFile row whose taskid equals the task id, then updates it. A
     * task without such a row is ignored apart from logging, so the row must be saved with its
     * task id before the task starts. Status codes written here: 0 pending, 1 connected or in
     * progress, 2 completed, 3 paused, 4 error.
     */
    public FileDownloadListener getDownloadListener() {
        if (mDownloadListener == null) {
            mDownloadListener = new FileDownloadListener() {
                @Override
                public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // The id is turned into a string so it can bind to the ? placeholder in the
                    // LitePal query.
                    String taskId = "" + task.getId();
                    List<DownloadFile> files = LitePal.where("taskid=?", taskId).find(DownloadFile.class);
                    if (files.isEmpty()) {
                        return;
                    } else {
                        DownloadFile file = files.get(0);
                        file.setStatus(0);
                        // The total is stored only when positive, so an unknown size does not
                        // overwrite a size already recorded.
                        if (totalBytes > 0) {
                            file.setFileSize(totalBytes);
                        }
                        file.setSavedSize(soFarBytes);
                        file.save();
                        String printSize = Utils.getPrintSize(soFarBytes) + "/" + Utils.getPrintSize(totalBytes);
                        NotificationHelper.showDownloadNotification(getApplicationContext(), file.getFileName(),
                                printSize, task.getId());
                        Log.i("br2", "pending total=" + totalBytes);
                    }
                }

                // Only marks the row as running. Sizes are left for the progress callback.
                @Override
                public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes,
                                      int totalBytes) {
                    String taskId = "" + task.getId();
                    List<DownloadFile> files = LitePal.where("taskid=?", taskId).find(DownloadFile.class);
                    if (files.isEmpty()) {
                        return;
                    } else {
                        DownloadFile file = files.get(0);
                        file.setStatus(1);
                        file.save();
                        Log.d("dl", "baseDownloadTask.getId() : " + task.getId());
                        Log.d("br2", "connect totoal=" + totalBytes);
                    }
                }

                @Override
                public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // Example: updates at 1000 ms and 1500 ms. The second is dropped because only
                    // 500 ms has passed. A later one at 2100 ms is processed and becomes the new
                    // reference.
                    long currentTime = SystemClock.elapsedRealtime(); // Sử dụng SystemClock để lấy thời gian thực
                    if (currentTime - lastUpdateTime < 1000) { // Kiểm tra nếu đã qua ít nhất 1 giây từ lần cập nhật
                        // trước
                        return; // Bỏ qua nếu chưa đến khoảng thời gian tối thiểu
                    }
                    lastUpdateTime = currentTime; // Cập nhật thời gian hiện tại làm "lastUpdateTime"

                    String taskId = "" + task.getId();
                    List<DownloadFile> files = LitePal.where("taskid=?", taskId).find(DownloadFile.class);
                    // A processed update writes the row, posts it on EventBus for open download
                    // screens, and refreshes the notification with a readable size pair and a
                    // percentage.
                    if (!files.isEmpty()) {
                        DownloadFile file = files.get(0);
                        file.setSavedSize(soFarBytes);
                        if (totalBytes > 0) {
                            file.setFileSize(totalBytes);
                        }
                        file.setStatus(1);
                        file.save();

                        EventBus.getDefault().post(new DownloadMessage(file));
                        String printSize = Utils.getPrintSize(soFarBytes) + "/" + Utils.getPrintSize(totalBytes);
                        // The percentage is truncated by the int cast below, so 42.9 shows as 42.
                        double percent = Utils.calculatePercentage(soFarBytes, totalBytes);
                        NotificationHelper.setDownloadNotification(getApplicationContext(), file.getFileName(),
                                printSize, task.getId(), (int) percent, file.getUrl());
                    }

                    Log.i("br2", "progress files size=" + files.size());
                }

                // blockComplete, warn and retry are left empty. Only completed, paused and error
                // change the stored state once the transfer ends or stops.
                @Override
                public void blockComplete(BaseDownloadTask task) {

                }

                // On completion the final byte counts are read from the task itself rather than
                // from callback arguments, the row is set to status 2, and the notification is set
                // to a completed label with progress 0.
                @Override
                public void completed(BaseDownloadTask task) {
                    String taskId = "" + task.getId();

                    List<DownloadFile> files = LitePal.where("taskid=?", taskId).find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile file = files.get(0);
                        file.setStatus(2);
                        file.setSavedSize(task.getSmallFileSoFarBytes());
                        file.setFileSize(task.getSmallFileTotalBytes());
                        Log.d("dl", "baseDownloadTask.getId() : " + task.getId());
                        file.save();

                        NotificationHelper.setDownloadNotification(getApplicationContext(), file.getFileName(),
                                getString(R.string.dl_completed), task.getId(), 0, file.getUrl());
                        EventBus.getDefault().post(new DownloadMessage(file));
                        Toast.makeText(MainActivity.this, R.string.dl_completed, Toast.LENGTH_LONG).show();
                        String fileName = file.getFileName();
                        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileName);

                        ContentValues values = new ContentValues();
                        // The path assumes the file sits directly in the public Downloads folder
                        // under its stored file name.
                        String savePath = Environment.getExternalStoragePublicDirectory(Environment
                                        .DIRECTORY_DOWNLOADS).getAbsolutePath() +
                                File.separator + fileName;
                        Log.d("dl", "savePath after downloading" + savePath);
                        // Only jpg, jpeg and png get an image media row, and only mp4 and 3gp get
                        // a video media row. Any other file gets no media row.
                        if (extension != null && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase(
                                "jpeg")
                                || extension.equalsIgnoreCase("png"))) {
                            values.put(MediaStore.Images.Media.TITLE, fileName);
                            values.put(MediaStore.Images.Media.MIME_TYPE, file.getMimeType());
                            values.put(MediaStore.Images.Media.DATA, savePath);
                            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else if (extension != null && (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase
                                ("3gp"))) {
                            values.put(MediaStore.Video.Media.TITLE, fileName);
                            values.put(MediaStore.Video.Media.MIME_TYPE, file.getMimeType());
                            values.put(MediaStore.Video.Media.DATA, savePath);
                            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // Every completed file is passed to the media scanner, whatever branch ran
                        // above, so the system indexes it even without a media row.
                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{savePath}, null, null);

                    }
                    Log.i("br2", "completed files size=" + files.size());
                }

                // A pause records the bytes received so far with status 3 and replaces the
                // progress notification with a paused label at 0 percent.
                @Override
                public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    Log.i("dl", "puased");
                    String taskId = "" + task.getId();

                    List<DownloadFile> files = LitePal.where("taskid=?", taskId).find(DownloadFile.class);
                    if (files.isEmpty()) {
                        return;
                    } else {
                        DownloadFile file = files.get(0);
                        file.setStatus(3);
                        file.setSavedSize(soFarBytes);
                        file.save();

                        EventBus.getDefault().post(new DownloadMessage(file));
                        NotificationHelper.setDownloadNotification(getApplicationContext(), file.getFileName(),
                                getString(R.string.dl_paused), task.getId(), 0, file.getUrl());
                    }
                }

                // The error is logged before the row lookup, so it appears in the log even for
                // tasks without a row. With a row, the status is set to 4 and the notification
                // shows the failed label.
                @Override
                public void error(BaseDownloadTask task, Throwable e) {
                    Log.i("dl", "task=" + task.getFilename() + " |error=" + e.getMessage());
                    String taskId = "" + task.getId();

                    List<DownloadFile> files = LitePal.where("taskid=?", taskId).find(DownloadFile.class);
                    if (files.isEmpty()) {
                        return;
                    } else {
                        DownloadFile file = files.get(0);
                        file.setStatus(4);
                        file.save();
                        NotificationHelper.setDownloadNotification(getApplicationContext(), file.getFileName(),
                                getString(R.string.dl_failed), task.getId(), 0, file.getUrl());
                        EventBus.getDefault().post(new DownloadMessage(file));
                    }
                }

                @Override
                public void warn(BaseDownloadTask task) {

                }

                @Override
                public void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

                }
            };
        }

        return mDownloadListener;
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * When the window leaves picture-in-picture, system UI visibility is set to only the
     * fullscreen flag, which replaces any flags set before.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        if (!isInPictureInPictureMode) {
            // Khôi phục giao diện khi thoát khỏi chế độ PIP
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }


    /**
     * Runs when the user leaves the app, for example by pressing Home. Picture-in-picture is
     * requested only on Android O or later, and only when the current tab allows it and reports a
     * playing video.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BrowserFragment fragment = getCurrentBrowserFragment();
            if (fragment.canPIP && fragment.isVideoPlaying) {
                try {
                    PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
                    // A 200:150 ratio reduces to 4:3 for the floating window.
                    params.setAspectRatio(new Rational(200, 150));
                    // A refused request throws IllegalStateException. It is caught and printed so
                    // leaving the app does not crash.
                    enterPictureInPictureMode(params.build());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Results for REQUEST_PERMISSION_CODE are only logged, one line per permission with its grant
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                Log.i("MainActivity", "申请的权限为：" + permissions[i] + ",申请结果：" + grantResults[i]);
            }
        }
    }

    /**
     * Saves the changed shortcut, then has the current tab redraw its site list. The in-memory
     * shortcuts list is not replaced here.
     */
    public void updateShortcut(Shortcut shortcut) {
        shortcutController.update(shortcut);
        getCurrentBrowserFragment().updateSite();
    }

    /**
     * Removes the shortcut from storage and from the in-memory list. The list removal uses equals,
     * so it needs the same object or an equal one.
     */
    public void deleteShortcut(Shortcut shortcut) {
        shortcutController.delete(shortcut);
        shortcuts.remove(shortcut);
    }

    /**
     * A URL already saved as a shortcut only shows a toast. Otherwise the shortcut is saved,
     * inserted into the list, sent to the hidden browser to fetch its icon, and the current tab
     * redraws its sites.
     */
    public void addShortcut(Shortcut shortcut) {
        Shortcut existing = shortcutController.queryByUrl(shortcut.getUrl());
        if (existing == null) {
            shortcutController.add(shortcut);
            // Insertion keeps the last entry at the end. Example: [A, B, last] has size 3, so the
            // new item goes to index 2, giving [A, B, new, last]. With one or no entries it goes
            // to the front.
            if (shortcuts.size() > 1) {
                shortcuts.add(shortcuts.size() - 1, shortcut);
            } else {
                shortcuts.add(0, shortcut);
            }
            // Only values UrlUtils accepts as URLs are loaded in the hidden browser. Other
            // shortcuts keep whatever icon they were saved with.
            if (UrlUtils.isUrl(shortcut.getUrl())) {
                // The hidden browser is built once with hiddenWebChromeClient, and later shortcuts
                // reuse it through loadUrl.
                if (hiddenAgentWeb == null) {
                    hiddenAgentWeb = AgentWeb.with(MainActivity.this).setAgentWebParent(hiddenWebView, -1, new
                                    CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT,
                                    CoordinatorLayout.LayoutParams.MATCH_PARENT))
                            .useDefaultIndicator()
                            .setWebChromeClient(hiddenWebChromeClient)
                            .createAgentWeb()
                            .ready()
                            .go(shortcut.getUrl());

                } else {
                    hiddenAgentWeb.getUrlLoader().loadUrl(shortcut.getUrl());
                }
            }
            getCurrentBrowserFragment().updateSite();
        } else {
            Toast.makeText(this, getString(R.string.shortcut_added), Toast.LENGTH_SHORT).show();
        }
    }

    public List<Shortcut> getShortcuts() {
        return shortcuts;
    }

    public int getCurBrowserIndex() {
        return curBrowserIndex;
    }

    public void setCurBrowserIndex(int index) {
        curBrowserIndex = index;
    }

    /**
     * The index is reset to 0 when it is past the end of the list. Example: three tabs and index 5
     * returns the first tab. The list must contain at least one fragment.
     */
    public BrowserFragment getCurrentBrowserFragment() {
        if (curBrowserIndex >= mBrowserFragmentList.size()) {
            curBrowserIndex = 0;
        }
        return mBrowserFragmentList.get(curBrowserIndex);
    }

    /**
     * Each tab fragment reapplies its theme, for example after the night mode changes.
     */
    public void setThemesBrowserFragment() {
        for (BrowserFragment fragment : mBrowserFragmentList) {
            fragment.setTheme();
        }
    }

    public List<BrowserFragment> getBrowserFragmentList() {
        return mBrowserFragmentList;
    }

    /**
     * The Tab row is saved before the fragment is built, so the fragment receives a real database
     * id. Example: a blank tab with the new-tab title and empty URL.
     */
    private BrowserFragment newBrowserFragment() {
        Tab tab = new Tab();
        tab.setTitle(getString(R.string.new_tab));
        tab.setUrl("");
        tab.save();
        return BrowserFragment.newInstance("", tab.getTitle(), tab.getId());
    }

    /**
     * Dispatches on the "action" string of the bundle, so args must carry it. The go_url and
     * add_browser_fragment cases also call equals on "from", so they need it too. The local editor
     * writes to the shared preference file, and most cases finish by committing the transaction
     * begun here.
     */
    @Override
    public void onFragmentInteraction(Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE)
                .edit();
        String action = args.getString("action");
        String from = args.getString("from");
        switch (action) {
            // A new input fragment is created each time and given the current tab's URL, and the
            // current tab is hidden while it is up.
            case "input_url":
                transaction.hide(getCurrentBrowserFragment());
                mInputUrlFragment = InputUrlFragment.newInstance(getCurrentBrowserFragment().getUrl(), "");
                if (mInputUrlFragment.isAdded()) {
                    transaction.show(mInputUrlFragment);
                } else {
                    transaction.add(R.id.main_container, mInputUrlFragment);
                }
                transaction.commit();
                break;
            case "go_home":
                // Pops the fragment back stack. No transaction in this file adds to the back
                // stack.
                getSupportFragmentManager().popBackStack();
                break;
            // The input fragment is removed, not hidden, so the next input_url starts from a fresh
            // instance.
            case "close_input_url":
                BrowserFragment keepFragment = getCurrentBrowserFragment();
                transaction.remove(mInputUrlFragment).show(keepFragment).commit();
                break;
            case "go_url":
                BrowserFragment currentFragment = getCurrentBrowserFragment();
                // The second argument is true only when the URL came from the input fragment. The
                // tab is told to navigate before the transaction swaps the fragments back.
                currentFragment.goUrl(args.getString("url"), from.equals("input_url_fragment"));

                if (currentFragment.isAdded()) {
                    transaction.remove(mInputUrlFragment).show(currentFragment).commit();
                } else {
                    transaction.remove(mInputUrlFragment).add(R.id.main_container, currentFragment).commit();
                }

                break;

            // A request from a browser tab opens a popup with the given URL and leaves the tab
            // manager alone. Any other source is taken to be the tab manager, which is hidden.
            // Every existing tab is hidden, the new one is appended and made current, and its
            // index is saved.
            case "add_browser_fragment":
                if (!from.equals("browser_fragment")) {
                    transaction.hide(mTabManageFragment);
                }
                for (BrowserFragment fragment : mBrowserFragmentList) {
                    transaction.hide(fragment);
                }
                BrowserFragment newFragment = newBrowserFragment();

                if (from.equals("browser_fragment")) {
                    newFragment.willOpenUrl = args.getString("url");
                    newFragment.popup = true;
                }
                mBrowserFragmentList.add(newFragment);
                curBrowserIndex = mBrowserFragmentList.size() - 1;
                editor.putInt(getString(R.string.pref_key_current_tab), curBrowserIndex).apply();
                transaction.add(R.id.main_container, newFragment).commit();
                break;
            // clearBrowserFragment commits its removals in a separate transaction and empties the
            // list. A fresh blank tab is then added and shown, so exactly one tab remains and its
            // index is 0.
            case "clear_browser_fragment":
                clearBrowserFragment();
                BrowserFragment newBFragment = newBrowserFragment();
                mBrowserFragmentList.add(newBFragment);
                curBrowserIndex = mBrowserFragmentList.size() - 1;
                transaction.hide(mTabManageFragment).add(R.id.main_container, getCurrentBrowserFragment()).commit();
                break;
            case "close_tab_manage_fragment":
                transaction.hide(mTabManageFragment).show(getCurrentBrowserFragment()).commit();
                break;
            // A new tab-manager instance with slide-in and fade-out transitions is built each
            // time. commitAllowingStateLoss lets the transaction go through even after the
            // activity state has been saved.
            case "show_tab_manage_fragment":
                mTabManageFragment = new TabManageFragment();
                Transition transition = TransitionInflater.from(this).inflateTransition(android.R.transition
                        .slide_bottom);
                mTabManageFragment.setEnterTransition(transition);
                mTabManageFragment.setExitTransition(new Fade());
                if (mTabManageFragment.isAdded()) {
                    transaction.hide(getCurrentBrowserFragment()).show(mTabManageFragment).commitAllowingStateLoss();
                } else {
                    transaction.hide(getCurrentBrowserFragment()).add(R.id.main_container, mTabManageFragment,
                            "TAB_MANAGE_FRAGMENT").commitAllowingStateLoss();
                }
                break;

            // Added with a tag and no container id, so the bottom menu is attached without being
            // placed in main_container.
            case "pop_bottom_menu":
                BottomDialogFragment bottomDialogFragment = new BottomDialogFragment();
                transaction.add(bottomDialogFragment, "dialog").commitAllowingStateLoss();
                break;
            case "change_show_browser_fragment":
                // The position is clamped into the list. Example: with three tabs, 5 becomes 2 and
                // -1 becomes 0. The old tab is hidden before curBrowserIndex moves, and the
                // index is saved so the next launch restores it.
                int position = args.getInt("tab_position", 0);
                if (position < 0) position = 0;
                if (position >= mBrowserFragmentList.size()) position = mBrowserFragmentList.size() - 1;

                // openTab is called before the transaction, and getCurrentBrowserFragment still
                // returns the old tab at this point, which is the one hidden.
                BrowserFragment f = mBrowserFragmentList.get(position);
                f.openTab();
                transaction.hide(mTabManageFragment).hide(getCurrentBrowserFragment()).show(f).commit();
                curBrowserIndex = position;
                editor.putInt(getString(R.string.pref_key_current_tab), position);
                editor.apply();
                break;
            case "show_bookmark":
                mBookmarkHistoryFragment = BookmarkHistoryFragment.newInstance();
                transaction.add(R.id.main_container, mBookmarkHistoryFragment, "history_bookmark").commit();
                break;
            // A non-empty URL returned by the bookmark or history screen is opened in the current
            // tab before that screen is removed.
            case "close_bookmark":
                if (!TextUtils.isEmpty(args.getString("url"))) {
                    getCurrentBrowserFragment().goUrl(args.getString("url"), false);
                }

                transaction.remove(mBookmarkHistoryFragment).commit();
                break;
            // Empty and about:blank pages are not bookmarked, and a URL that already has a
            // bookmark only shows a toast. Both early returns leave the fragments unchanged.
            case "add_bookmark":
                BrowserFragment bookmarkFragment = getCurrentBrowserFragment();
                if (TextUtils.isEmpty(bookmarkFragment.getUrl()) || bookmarkFragment.getUrl().equals("about:blank")) {
                    return;
                } else {


                    if (bookmarkController.queryByUrl(bookmarkFragment.getUrl()) != null) {
                        Toast.makeText(this, getString(R.string.bookmark_existed), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        WebView webView = bookmarkFragment.getAgentWeb().getWebCreator().getWebView();
                        Bitmap icon = webView.getFavicon();
                        // The page favicon is saved as PNG bytes when the WebView has one.
                        // Otherwise the bookmark is stored with just its title and URL.
                        if (icon != null) {
                            ByteArrayOutputStream blob = new ByteArrayOutputStream();
                            icon.compress(Bitmap.CompressFormat.PNG, 100, blob);
                            bookmarkController.add(bookmarkFragment.getPageTitle(), bookmarkFragment.getUrl(),
                                    blob.toByteArray());
                        } else {
                            bookmarkController.add(bookmarkFragment.getPageTitle(), bookmarkFragment.getUrl());
                        }
                        Toast.makeText(this, getString(R.string.add_bookmark_success), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Reuses the settings fragment created in onCreate. Closing removes it, so the next
            // show adds it again.
            case "show_settings_fragment":
                if (mSettingsFragment.isAdded()) {
                    transaction.show(mSettingsFragment);
                } else {
                    transaction.add(R.id.main_container, mSettingsFragment, "settings_fragment");
                }
                transaction.hide(getCurrentBrowserFragment()).commit();
                break;
            case "close_settings_fragment":
                transaction.remove(mSettingsFragment).show(getCurrentBrowserFragment()).commit();
                break;
            // A null field means the screen is not shown: the first show creates and adds it, and
            // closing removes it and sets the field back to null.
            case "show_clear_data_fragment":
                if (mClearDataFragment == null) {
                    mClearDataFragment = ClearDataFragment.newInstance();
                    transaction.add(R.id.main_container, mClearDataFragment, "clear_data_fragment").commit();
                } else {
                    transaction.show(mClearDataFragment).commit();
                }
                break;
            case "close_clear_data_fragment":
                transaction.remove(mClearDataFragment).commit();
                mClearDataFragment = null;
                break;
            // The field is created if missing, then either shown or added with the tag
            // download_fragment. The same steps run for the notification open-fragment intent in
            // handleIntent.
            case "show_download_fragment":
                if (mDownloadFragment == null) {
                    mDownloadFragment = DownloadFragment.newInstance();
                }

                if (mDownloadFragment.isAdded()) {
                    transaction.show(mDownloadFragment).commit();
                } else {
                    transaction.add(R.id.main_container, mDownloadFragment, "download_fragment").commit();
                }
                break;
            case "close_download_fragment":
                transaction.remove(mDownloadFragment).commit();
                mDownloadFragment = null;
                break;
            // Copies the no-picture and location-access preferences into each tab's WebSettings,
            // both defaulting to false. Tabs whose AgentWeb is not built yet are skipped.
            case "upgrade_browser_setting":
                for (BrowserFragment fragment : mBrowserFragmentList) {

                    if (null == fragment) {
                        continue;
                    }
                    if (fragment.getAgentWeb() == null) {
                        continue;
                    }
                    WebSettings webSettings = fragment.getAgentWeb().getAgentWebSettings().getWebSettings();
                    boolean blockImages = sp.getBoolean(getString(R.string.pref_key_no_picture), false);
                    webSettings.setBlockNetworkImage(blockImages);
                    webSettings.setGeolocationEnabled(sp.getBoolean(getString(R.string.pref_key_location_access), false));
                }
                break;
            case "switch_night_mode":
                // This is the value before the toggle. True here means night mode is being turned
                // off.
                boolean isEnableNightmode = sp.getBoolean(getString(R.string.pref_key_night_mode), false);
                editor.putBoolean(getString(R.string.pref_key_night_mode), !isEnableNightmode);
                editor.apply();
                boolean isCurHome = getCurrentBrowserFragment().getIsHome();
                // Turning off sets the app mode first and then updates the tabs. Turning on
                // updates the tabs first and sets the mode last. The status bar is recoloured only
                // when the current tab is not on its home view.
                if (isEnableNightmode) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    if (!isCurHome) {
                        changeStatusBarColor(false);
                    }
                    for (BrowserFragment fragment : mBrowserFragmentList) {
                        fragment.closeNightMode();
                        fragment.refreshUI();
                    }
                } else {
                    for (BrowserFragment fragment : mBrowserFragmentList) {
                        fragment.openNightMode();
                        fragment.refreshUI();
                    }
                    if (!isCurHome) {
                        changeStatusBarColor(true);
                    }
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
                break;
            // Flips the stored flag, shows a toast for the new state, and asks each tab to update
            // its tab background.
            case "switch_incognito_mode":
                boolean incognitoEnable = sp.getBoolean(getString(R.string.pref_key_incognito_mode), false);
                editor.putBoolean(getString(R.string.pref_key_incognito_mode), !incognitoEnable);
                editor.apply();
                if (!incognitoEnable) {
                    Toast.makeText(this, getString(R.string.incognito_on), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.incognito_off), Toast.LENGTH_SHORT).show();
                }
                for (BrowserFragment fragment : mBrowserFragmentList) {
                    fragment.updateTabBg();
                }
                break;

            // desktopEnable is the value before the toggle. When it was on, the mobile-style agent
            // string (with the Linux, Android and Mobile tokens) is restored. When it was off, a
            // desktop Mac-style string is set.
            case "switch_desktop_mode":
                boolean desktopEnable = sp.getBoolean(getString(R.string.pref_key_desktop), false);
                editor.putBoolean(getString(R.string.pref_key_desktop), !desktopEnable);
                editor.apply();
                // 设置新的用户代理字符串
                String userAgent;
                if (desktopEnable) {
                    userAgent = "Mozilla/5.0 (Linux; Android 9; INE-LX1) AppleWebKit/537.36 (KHTML, like Gecko) " +
                            "Chrome/93.0.4577.62 Mobile " +
                            "Safari/537.36";
                } else {
                    userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, " +
                            "like Gecko) " +
                            "Chrome/80.0.3987.163 Safari/537.36";
                }
                for (BrowserFragment fragment : mBrowserFragmentList) {

                    if (null == fragment) {
                        continue;
                    }
                    if (fragment.getAgentWeb() == null) {
                        continue;
                    }
                    fragment.getAgentWeb().getAgentWebSettings().getWebSettings().setUserAgentString(userAgent);
                }
                // Only the current tab is reloaded. Other tabs use the new agent string on their
                // next load.
                AgentWeb agentWeb = getCurrentBrowserFragment().getAgentWeb();
                if (agentWeb != null) {
                    agentWeb.getWebCreator().getWebView().reload();
                }
                break;
            // These cases pass the request straight to the current tab and change no fragments.
            case "open_full_mode":
                getCurrentBrowserFragment().switchFullMode(true);

                break;
            case "download_page":
                getCurrentBrowserFragment().downloadPage();
                break;
            case "find_on_page":
                getCurrentBrowserFragment().switchFindOnPage(true);
                break;
            case "scan":
                getCurrentBrowserFragment().scan();
                break;
            // Finishes the activity, which ends this screen and all tabs it holds.
            case "exit_app":
                finish();
                break;
            // Same null-flag pattern as the clear-data screen: the first show creates and adds it,
            // and closing removes it and resets the field.
            case "show_backup_fragment":
                if (mBackupFragment == null) {
                    mBackupFragment = BackupFragment.newInstance();
                    transaction.add(R.id.main_container, mBackupFragment, "backup_fragment").commit();
                } else {
                    transaction.show(mBackupFragment).commit();
                }
                break;
            case "close_backup_fragment":
                transaction.remove(mBackupFragment).commit();
                mBackupFragment = null;
                break;
            case "remove_fragment":
                // Only tabs with a positive Tab row id are closed. The row is deleted first, then
                // the fragment is hidden and dropped from the list.
                if (getCurrentBrowserFragment().getTabId() > 0) {
                    transaction.hide(getCurrentBrowserFragment());
                    LitePal.delete(Tab.class, getCurrentBrowserFragment().getTabId());

                    // Removal is by index, so curBrowserIndex must still name the closed tab
                    // here. After removal the last tab becomes current. Example: four tabs, close
                    // index 1, and index 2, the old last tab, is shown.
                    getBrowserFragmentList().remove(curBrowserIndex);
                    curBrowserIndex = mBrowserFragmentList.size() - 1;
                    transaction.show(getCurrentBrowserFragment()).commit();
                }
                break;
            case "reader_mode_fragment":
                if (!getCurrentBrowserFragment().getIsHome()) {
                    // The current tab is asked for its page HTML before the reader screen is
                    // created from its URL. The home view shows a toast instead.
                    getCurrentBrowserFragment().getHtml();
                    mReaderFragment = ReaderFragment.newInstance(getCurrentBrowserFragment().getUrl());

                    if (mReaderFragment.isAdded()) {
                        transaction.show(mReaderFragment).commit();
                    } else {
                        transaction.add(R.id.main_container, mReaderFragment, "reader_fragment").commit();
                    }


                } else {
                    Toast.makeText(this, "Reader Mode is not available here", Toast.LENGTH_SHORT).show();
                }
                break;
            // Removes the reader screen and resets the field, so the next reader request builds a
            // new one.
            case "close_reader_fragment":
                transaction.remove(mReaderFragment).commit();
                mReaderFragment = null;
                break;
            default:
                break;
        }

    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, and lets the sensor set
     * orientation so the screen can rotate, for example during fullscreen video.
     */
    public void setFullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(View
                .SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Handles intents delivered to the already-running activity through the same handleIntent path
     * used at first launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);

        Log.d("IntentDebug", String.valueOf(intent.getAction()));
    }

    /**
     * Handles three notification actions: open the download list, pause a task, or resume a task.
     * Any other action, or a null intent, does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            if ("com.fendanex.godzilla.ACTION_OPEN_FRAGMENT".equals(intent.getAction())) {
                Log.d("IntentDebug", "Handling intent...");


                // The fragment work is posted 500 ms later on the main thread, so when this runs
                // from onCreate it happens after the layout is set.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Khởi tạo DownloadFragment nếu chưa tồn tại
                        if (mDownloadFragment == null) {
                            mDownloadFragment = DownloadFragment.newInstance();
                            Log.d("IntentDebug", "Initializing DownloadFragment...");
                        }

                        // Kiểm tra xem DownloadFragment đã được thêm hay chưa
                        if (mDownloadFragment.isAdded()) {
                            Log.d("IntentDebug", "DownloadFragment is already added, showing...");
                            // Nếu đã thêm, hiển thị DownloadFragment
                            getSupportFragmentManager().beginTransaction().show(mDownloadFragment).commit();
                        } else {
                            // Nếu chưa, thêm DownloadFragment
                            Log.d("IntentDebug", "Adding DownloadFragment...");
                            getSupportFragmentManager().beginTransaction().add(R.id.main_container, mDownloadFragment,
                                    "download_fragment").commit();
                        }
                    }
                }, 500);
            } else if ("com.fendanex.godzilla.ACTION_PAUSE_DOWNLOAD".equals(intent.getAction())) {
                // 0 is the default for a missing extra and is treated as no task.
                int downloadId = intent.getIntExtra("download_id", 0);
                if (downloadId != 0) {
                    FileDownloader.getImpl().pause(downloadId);
                }
            } else if ("com.fendanex.godzilla.ACTION_RESUME_DOWNLOAD".equals(intent.getAction())) {
                int downloadId = intent.getIntExtra("download_id", 0);
                String downloadName = intent.getStringExtra("download_name");
                String downloadUrl = intent.getStringExtra("download_url");

                // Resuming needs the id, the file name and the URL. With any of them missing,
                // nothing is started.
                if (downloadId != 0 && downloadName != null && downloadUrl != null) {
                    File downloadDir = new File(Environment.getExternalStorageDirectory(),
                            Environment.DIRECTORY_DOWNLOADS);
                    String downloadPath = Environment.getExternalStorageDirectory() +
                            File.separator + Environment
                            .DIRECTORY_DOWNLOADS + File.separator + downloadName;
                    // The file name comes from the intent. A name such as ../a.bin resolves
                    // outside Downloads and is rejected before any download starts.
                    if (!isInsideDirectory(downloadDir, new File(downloadPath))) {
                        return;
                    }
                    // A new task is created for the URL and path and tied to the shared listener,
                    // so its rows and notifications update like any other download.
                    FileDownloader.getImpl().create(downloadUrl).setPath(downloadPath).setListener(getDownloadListener
                            ()).start();
                }
            }
        }
    }


    /**
     * Canonical paths resolve .. parts and symbolic links before comparing. The separator added to
     * the base stops a sibling folder from matching. Example: /x/Download2/f does not start with
     * /x/Download/. The directory itself also fails, and an IOException returns false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Called from the download list, so mDownloadFragment must be set. The list is removed and the
     * field cleared, then the current tab gets homeUrl as its URL before navigating to url.
     */
    public void openDownloadPage(String url, String homeUrl) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(mDownloadFragment).show(getCurrentBrowserFragment()).commit();
        mDownloadFragment = null;

        getCurrentBrowserFragment().setUrl(homeUrl);
        getCurrentBrowserFragment().goUrl(url, false);
    }

    /**
     * Removes every tab fragment, deletes every Tab row, empties the list and resets the index to
     * 0. Callers must add a tab before the current tab is read again.
     */
    private void clearBrowserFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (BrowserFragment fragment : mBrowserFragmentList) {
            ft.remove(fragment);
        }
        ft.commit();
        mBrowserFragmentList.clear();
        curBrowserIndex = 0;
        LitePal.deleteAll(Tab.class);
    }

    /**
     * These lifecycle overrides only call the superclass and add no behaviour of their own.
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

}
