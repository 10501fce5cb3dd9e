/*
 * Runs one browser tab, which has two faces: a home screen with a shortcut grid over a theme
 * picture, and an AgentWeb WebView that is only built on the first goUrl call. Page events from
 * the WebViewClient and ChromeClient keep mUrl, pageTitle, the stored Tab row, the history records
 * and the toolbar icons in step. Requests to the hosting activity go out as Bundles with "from"
 * and "action" keys through OnFragmentInteractionListener. Night mode, incognito, ad blocking and
 * the search engine are read from one SharedPreferences file each time they are needed. mCtx is
 * set in onAttach, and the views exist only after onViewCreated, so most public methods must not
 * run before then.
 */
package com.fendanex.godzilla.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Rational;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebConfig;
import com.just.agentweb.AgentWebUIControllerImplBase;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.NestedScrollAgentWebView;
import com.just.agentweb.PermissionInterceptor;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.fendanex.godzilla.MainActivity;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.ScanActivity;
import com.fendanex.godzilla.adapters.SearchEnginesAdapter;
import com.fendanex.godzilla.adapters.ShortcutAdapter;
import com.fendanex.godzilla.controllers.HistoryController;
import com.fendanex.godzilla.controllers.InputHistoryController;
import com.fendanex.godzilla.controllers.ShortcutController;
import com.fendanex.godzilla.interfaces.FullVideoTouch;
import com.fendanex.godzilla.interfaces.IsVideoPlayingListener;
import com.fendanex.godzilla.interfaces.OnFragmentInteractionListener;
import com.fendanex.godzilla.models.DownloadFile;
import com.fendanex.godzilla.models.DownloadMessage;
import com.fendanex.godzilla.models.History;
import com.fendanex.godzilla.models.SearchEngineItem;
import com.fendanex.godzilla.models.Shortcut;
import com.fendanex.godzilla.models.Tab;
import com.fendanex.godzilla.models.Video;
import com.fendanex.godzilla.settings.WebSettings;
import com.fendanex.godzilla.utils.AdBlocker;
import com.fendanex.godzilla.utils.AdsManager;
import com.fendanex.godzilla.utils.DensityUtils;
import com.fendanex.godzilla.utils.UrlUtils;
import com.fendanex.godzilla.video.ContentSearch;
import com.fendanex.godzilla.video.VideoPlayerActivity;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import me.yokeyword.fragmentation.SupportFragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class BrowserFragment extends SupportFragment {

    /**
     * Argument keys read back in onCreate: the first holds the starting URL, the second the tab
     * title, and the third the database id of the Tab row this fragment keeps up to date.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "tabId";

    /**
     * Address of the current page. An empty string or "about:blank" means no page; getUrl maps
     * both to "". goUrl, the WebViewClient callbacks and goHome rewrite it.
     */
    private String mUrl;

    /**
     * Holds a URL handed over before the view exists. onViewCreated loads it once and then resets
     * it to "", so it is never loaded twice.
     */
    public String willOpenUrl = "";
    /**
     * When true, pressing back on a page with no history asks the activity to remove this fragment
     * ("remove_fragment") instead of returning to the home screen.
     */
    public boolean popup = false;

    private AgentWeb mAgentWeb;
    private AdView mAdView;

    private OnFragmentInteractionListener mListener;
    private ImageView imgBack,imgForward, mRefresh,mStopLoading,imgSearchIcon,imgSearchIcon2;

    private LinearLayout linearSearchIcon,linearSearchIcon2,videoBar,searchLinear1,searchLinear2;
    private RelativeLayout videoPlay,closeVideoBar,videoDownload;
    private TextView mPageTitle, mInputHint, videoBarUrl;
    private ImageView secureLock,floatFullBtn;
    /**
     * Drawable ids for the back and forward icons in their enabled and disabled states.
     * openNightMode and closeNightMode set them, and refreshBackForward reads them, so one of
     * those must run before the first refresh.
     */
    private int backResId,backDisabledResId;
    private int forwardResId,forwardDisabledResId;
    private RelativeLayout rlBtList,homeLayout,rlBtBack,rlBtForward,rlBtHome,rlQrcode;
    private Bitmap mThumbnail;
    private static final int SWIPE_THRESHOLD = 30;
    private FrameLayout flTabLayout;
    /**
     * Pending file-chooser callbacks handed over by the WebView. file_path is set in
     * onShowFileChooser and must receive exactly one onReceiveValue call in onActivityResult,
     * after which it is cleared.
     */
    private ValueCallback<Uri> file_data;
    private ValueCallback<Uri[]> file_path;
    private CoordinatorLayout webViewLayout;
    /**
     * Request code that routes the chooser result from startActivityForResult back into the file
     * branch of onActivityResult.
     */
    private final static int file_req_code = 189;
    private TextView txtTabNum;
    private CoordinatorLayout	mWebLayout;
    private AppBarLayout appBarLayout;
    private PopupWindow mSearchPopupWindow,mPopupWindow,mShortcutPopupWindow;
    private HistoryController historyController;
    private InputHistoryController inputHistoryController;
    private History history;
    private static String file_type = "*/*";
    private boolean fromInput = false;
    /**
     * "file:" URIs of the temporary files handed to the camera apps. onActivityResult returns
     * whichever of them the camera actually wrote.
     */
    private String cam_file_data = null;
    private String vid_file_data = null;
    /**
     * css holds the raw night stylesheet as Base64, and nightModeCode is the javascript: URL that
     * inserts that sheet into the page's head.
     */
    private String pageTitle,css,nightModeCode;
    private GridView sitesGrid;
    /**
     * Copy of the most recent ACTION_DOWN on the WebView. The image long-press popup uses its raw
     * screen position to appear at the finger.
     */
    private MotionEvent mEvent;
    private ShortcutController shortcutController;
    private ShortcutAdapter shortcutAdapter;
    private Context mCtx;
    private LinearLayout bottomBarLayout;
    private ImageView imgBtTabs,imgHome,imgList,qrcodeImage;
    private boolean fullMode = false;
    private View themeBack;
    /**
     * Device language code, written into the googtrans cookie on every history update.
     */
    private final String phoneLang = Locale.getDefault().getLanguage();
    public boolean isYoutube = false;
    /**
     * Set by JsInterface.video when a page script reports a playable video. It is cleared on each
     * navigation and progress tick, and onPause reads it to decide whether the WebView keeps
     * running.
     */
    public boolean canPIP = false;
    private SharedPreferences sp;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int theme;
    private boolean isChooseTheme;
    private boolean opened = false;
    private boolean isVideoFullscreen = false;
    private float x1, x2;
    /**
     * Process-wide default SSL socket factory captured in onCreate. Each ContentSearch run puts it
     * back when it finishes, so a factory changed during the inspection does not stay in effect.
     */
    private SSLSocketFactory defaultSSLSF;
    private FullVideoTouch fullVideoTouch;
    /**
     * Logs every permission request AgentWeb reports and returns false for all of them.
     */
    protected PermissionInterceptor mPermissionInterceptor = ((url, permissions, action) -> {
        Log.i("Test", "mUrl:" + url + "  permission:" + permissions + " action:" + action);
        return false;
    });
    /**
     * Shown for popup windows when the popup setting is 0. The user can load the URL in this tab
     * through goUrl, or ask the activity for a new tab by sending "add_browser_fragment" with the
     * URL.
     */
    private void openBottomSheet(String url){
        BottomSheetFragment bottomSheetDialog =  BottomSheetFragment.newInstance();
        bottomSheetDialog.url = url;
        bottomSheetDialog.openHereListener = view -> {
            //open here
            bottomSheetDialog.dismiss();
            goUrl(url,false);
        };
        bottomSheetDialog.listener = view -> {
            //open new tab
            bottomSheetDialog.dismiss();

            Bundle bundle = new Bundle();
            bundle.putString("from", "browser_fragment");
            bundle.putString("action", "add_browser_fragment");
            bundle.putString("url", url);
            mListener.onFragmentInteraction(bundle);
        };
        bottomSheetDialog.show(requireActivity().getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");
    }
    /**
     * Called when the tab is shown. A real stored URL is loaded only the first time; the opened
     * flag keeps later calls from reloading it. On the home screen, the status bar colour is
     * restored instead.
     */
    public void openTab(){
        if(!TextUtils.isEmpty(mUrl)&&!mUrl.equals("about:blank")&&!opened)goUrl(mUrl,false);
        else if(getIsHome())((MainActivity)mCtx).setStatusBarColor();
        opened = true;
    }
    public void openThemeSheet(){
        ThemeSheetFragment bottomSheetDialog =  ThemeSheetFragment.newInstance(requireActivity());
        bottomSheetDialog.show(requireActivity().getSupportFragmentManager(), "Theme Sheet");
    }

    /**
     * Preference value 1 selects the nature picture; any other value, including the default 0,
     * selects hills. The value is kept in theme so getThumbnail can reapply the same picture.
     */
    public void setTheme(){
        theme =   sp.getInt(getString(R.string.pref_key_theme),0);
        if(theme == 1)themeBack.setBackgroundResource(R.drawable.nature);
        else themeBack.setBackgroundResource(R.drawable.hills);
    }
    public void setIsVideoPlayingListener(IsVideoPlayingListener isVideoPlayingListener) {
        this.isVideoPlayingListener = isVideoPlayingListener;
    }
    public void setFullVideoTouch(FullVideoTouch fullVideoTouch) {
        this.fullVideoTouch = fullVideoTouch;
    }
    private Video video;
    private IsVideoPlayingListener isVideoPlayingListener;
    /**
     * Does nothing unless ContentSearch has stored a video with a link. The link text scrolls
     * through startAnimation.
     */
    private void showVideoBar() {
        if(video!=null&&video.getLink()!=null){
            videoBar.setVisibility(View.VISIBLE);
            videoBarUrl.setText(video.getLink());
            startAnimation();
        }
    }
    /**
     * INVISIBLE keeps the bar's layout space. Clearing video means a later showVideoBar does
     * nothing until another video is found.
     */
    private void hideVideoBar() {
        videoBar.setVisibility(View.INVISIBLE);
        video =null;
    }
    private LinearLayout homeTopBarLayout;
    private LinearLayout browserTopBarLayout;
    private long tabId;

    public long getTabId(){
        return this.tabId;
    }
    public void setUrl(String mUrl){
        this.mUrl = mUrl;
    }

    public AgentWeb getAgentWeb(){
        return this.mAgentWeb;
    }

    public BrowserFragment() {
    }

    /**
     * Callers never see null or "about:blank"; both come back as "".
     */
    public String getUrl(){
        return mUrl!=null&&!mUrl.equals("about:blank")?mUrl:"";
    }

    /**
     * The values go into the argument Bundle so they survive recreation of the fragment, and
     * onCreate reads them back under the same keys.
     */
    public static BrowserFragment newInstance(String param1, String param2,long tabId) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putLong(ARG_PARAM3, tabId);
        fragment.setArguments(args);
        Log.d("tab","newinstance tabid="+tabId);
        return fragment;
    }

    /**
     * Reads the arguments, opens the shared preferences and registers the storage-permission
     * launcher. mCtx is already set here because onAttach runs before onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the title falls back to the new-tab string and tabId stays 0, so every
        // "tabId > 0" guard below skips the database updates.
        if (getArguments() != null) {
            Log.d("tabss",getArguments().getString(ARG_PARAM2));
            mUrl = getArguments().getString(ARG_PARAM1);
            pageTitle = getArguments().getString(ARG_PARAM2);
            tabId = getArguments().getLong(ARG_PARAM3);
        }
        else{
            pageTitle =  getResources().getString(R.string.new_tab) ;
        }
        Log.d("tab","tabId="+tabId);
        sp =  mCtx.getSharedPreferences(getString(R.string.pref_file_name),Context.MODE_PRIVATE);
        defaultSSLSF = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Must be registered here, before the fragment starts. When permission is granted, the
        // image URL stored by the popup's save button is downloaded and the image popup is
        // dismissed. A denial only shows a toast.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        try {
                            this.download2(pendingDownloadUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx,getString(R.string.dl_start), Toast.LENGTH_SHORT).show();
                        mPopupWindow.dismiss();
                    } else {
                        Toast.makeText(mCtx, "Storage permission denied", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browser, container, false);
    }
    private Handler controlsHandler = new Handler();
    private Handler soundHandler = new Handler();
    private Handler brightnessHandler = new Handler();

    /**
     * Dark styling for the toolbar, search fields and icons. The bottom bar background is changed
     * only on a page, because the home screen keeps a transparent bar over the theme picture.
     */
    public void openNightMode() {
        qrcodeImage.setColorFilter( requireContext().getResources().getColor(R.color.white));
        mPageTitle.setTextColor( requireContext().getResources().getColor(R.color.white));
        mInputHint.setTextColor( requireContext().getResources().getColor(R.color.white));
        browserTopBarLayout.setBackgroundColor(getResources().getColor(R.color.main_bg_dark));
        searchLinear1.setBackgroundResource(R.drawable.search_background_grey_night);
        if(!getIsHome())bottomBarLayout.setBackgroundResource(R.drawable.shape_bottom_bar_night);
        searchLinear2.setBackgroundResource(R.drawable.search_background_night);
        secureLock.setColorFilter(requireActivity().getResources().getColor(R.color.white));
        mRefresh.setColorFilter(requireActivity().getResources().getColor(R.color.white));
        mStopLoading.setColorFilter(requireActivity().getResources().getColor(R.color.white));
        backDisabledResId = R.drawable.ic_back_disabled;
        backResId = R.drawable.ic_back;
        forwardDisabledResId = R.drawable.ic_forward_disabled;
        forwardResId = R.drawable.ic_forward;
        imgList.setColorFilter(requireActivity().getResources().getColor(R.color.white));
        imgHome.setColorFilter(requireActivity().getResources().getColor(R.color.white));
        requireActivity().getWindow().setNavigationBarColor(ContextCompat.getColor(requireActivity(), R.color.black));
        updateTabBg();
        // Before any page has loaded, the back and forward icons show their disabled images.
        if (mAgentWeb != null) {
            refreshBackForward();
        } else {
            imgBack.setImageResource(backDisabledResId);
            imgForward.setImageResource(forwardDisabledResId);
        }
    }

    /**
     * Incognito wins over night mode: the incognito icon with a teal count. Otherwise the tab icon
     * and count are white in night mode and black in day mode.
     */
    public void updateTabBg(){
        if(sp.getBoolean(getString(R.string.pref_key_incognito_mode),false)){
            imgBtTabs.clearColorFilter();
            imgBtTabs.setImageResource(R.drawable.ic_incognito_tabs);
            txtTabNum.setTextColor(requireActivity().getResources().getColor(R.color.teal));
        }
        else{
            imgBtTabs.setImageResource(R.drawable.ic_tabs);
            if(sp.getBoolean("night_mode",false)){
                txtTabNum.setTextColor(requireActivity().getResources().getColor(R.color.white));
                imgBtTabs.setColorFilter( requireContext().getResources().getColor(R.color.white));
            }
            else{
                txtTabNum.setTextColor(requireActivity().getResources().getColor(R.color.black));
                imgBtTabs.setColorFilter( requireContext().getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Light styling. On the home screen the tab, list and home icons stay white because they sit
     * on the theme picture; on a page they turn black.
     */
    public void closeNightMode() {
        qrcodeImage.setColorFilter( getResources().getColor(R.color.black));
        mPageTitle.setTextColor( getResources().getColor(R.color.black));
        mInputHint.setTextColor( getResources().getColor(R.color.black));
        browserTopBarLayout.setBackgroundColor(getResources().getColor(R.color.main_bg_white));
        searchLinear1.setBackgroundResource(R.drawable.search_background_grey);
        searchLinear2.setBackgroundResource(R.drawable.search_background);
        if(!getIsHome())bottomBarLayout.setBackgroundResource(R.drawable.shape_bottom_bar);
        secureLock.setColorFilter(getResources().getColor(R.color.black));
        mRefresh.setColorFilter(getResources().getColor(R.color.black));
        mStopLoading.setColorFilter(getResources().getColor(R.color.black));
        backDisabledResId = R.drawable.ic_back_disabled;
        backResId = R.drawable.ic_back;
        forwardDisabledResId = R.drawable.ic_forward_disabled;
        forwardResId = R.drawable.ic_forward;
        if(sp.getBoolean(getString(R.string.pref_key_incognito_mode),false)){
            imgBtTabs.setImageResource(R.drawable.ic_incognito_tabs);
            txtTabNum.setTextColor(requireActivity().getResources().getColor(R.color.blue));
        }
        else{
            imgBtTabs.setImageResource(R.drawable.ic_tabs);
            if(!getIsHome()){
                txtTabNum.setTextColor(requireActivity().getResources().getColor(R.color.black));
                imgBtTabs.setColorFilter( requireContext().getResources().getColor(R.color.black));
                imgList.setColorFilter(getResources().getColor(R.color.black));
                imgHome.setColorFilter(getResources().getColor(R.color.black));
            }
            else{
                imgBtTabs.setColorFilter( mCtx.getResources().getColor(R.color.white));
                txtTabNum.setTextColor( getResources().getColor(R.color.white));
                imgList.setColorFilter(getResources().getColor(R.color.white));
                imgHome.setColorFilter(getResources().getColor(R.color.white));
            }
        }
        if (mAgentWeb != null) {
            refreshBackForward();
        } else {
            imgBack.setImageResource(backDisabledResId);
            imgForward.setImageResource(forwardDisabledResId);
            lyFindOnPageLayout.setBackgroundColor(getResources().getColor(R.color.main_bg_white));
        }
    }

    /**
     * Finds every view and wires the listeners. It then builds the night-mode script, applies the
     * day or night styling, loads a pending willOpenUrl and, the first time the home screen
     * appears, shows the theme picker. Nothing that touches views may run before this method.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initialize views

        imgBack = view.findViewById(R.id.img_bt_back);
        imgForward = view.findViewById(R.id.img_bt_forward);
        historyController = new HistoryController();
        inputHistoryController = new InputHistoryController();
        shortcutController = new ShortcutController(mCtx);
        homeTopBarLayout = view.findViewById(R.id.home_top_bar_layout);
        browserTopBarLayout = view.findViewById(R.id.browser_top_bar_layout);
        sitesGrid = view.findViewById(R.id.sites_grid);
        rlQrcode = view.findViewById(R.id.qrcode_scan);
        imgSearchIcon = view.findViewById(R.id.search_icon);
        linearSearchIcon = view.findViewById(R.id.linear_search_icon);
        imgSearchIcon2 = view.findViewById(R.id.search_icon2);
        linearSearchIcon2 = view.findViewById(R.id.linear_search_icon2);
        floatFullBtn = view.findViewById(R.id.float_full);
        lyFindOnPageLayout = view.findViewById(R.id.find_on_page_layout);
        edtFind = view.findViewById(R.id.edt_find);
        imgCloseFind = view.findViewById(R.id.close_find_on_page);
        rlFindNext = view.findViewById(R.id.rl_find_on_page_next);
        rlFindPrev = view.findViewById(R.id.rl_find_on_page_prev);
        qrcodeImage = view.findViewById(R.id.qrcode_image);
        swipeRefreshLayout = view.findViewById(R.id.swipeLayout);
        webViewLayout = view.findViewById(R.id.webView_layout);
        secureLock = view.findViewById(R.id.lock_save);
        videoBar = view.findViewById(R.id.videoBar);
        searchLinear1 = view.findViewById(R.id.search_lin1);
        searchLinear2 = view.findViewById(R.id.search_lin2);
        videoPlay = view.findViewById(R.id.video_play);
        closeVideoBar = view.findViewById(R.id.close_videoBar);
        videoDownload = view.findViewById(R.id.download_video);
        videoBarUrl = view.findViewById(R.id.videoBar_url);
        mInputHint = view.findViewById(R.id.input_hint);
        // Opens the built-in player with the name and link of the video ContentSearch found last.
        videoPlay.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), VideoPlayerActivity.class);
            intent.putExtra("video_title", video.getName());
            intent.putExtra("video_url", video.getLink());
            startActivity(intent);
        });
        themeBack = view.findViewById(R.id.theme_background);
        closeVideoBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVideoBar();
            }
        });
        videoDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download2(video.getLink());
            }
        });
        //刷新的颜色
        swipeRefreshLayout.setColorSchemeColors(Color.BLUE, Color.BLUE, Color.BLUE);
        floatFullBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    switchFullMode(false);
                }
                catch (Exception ignored){}
            }
        });
        // Asks for the camera permission and then starts ScanActivity with request code 1.
        // onActivityResult turns the scanned text into a page load. A denial does nothing.
        rlQrcode.setOnClickListener(v -> AndPermission.with(mCtx)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .onGranted(permissions -> startActivityForResult(new Intent(mCtx, ScanActivity.class), 1))
                .onDenied(permissions -> {

                })
                .start());

        // The list comes from MainActivity and the adapter shows that same list. Deleting through
        // the activity and then calling notifyDataSetChanged is enough to refresh the grid.
        shortcuts =  ((MainActivity)mCtx).getShortcuts();
        shortcutAdapter = new ShortcutAdapter(mCtx,shortcuts);
        sitesGrid.setAdapter(shortcutAdapter);
        // Taps are ignored while the item's delete badge is visible. The add entry opens the
        // ShortcutFragment dialog, and any other entry loads its URL unless the URL is empty.
        sitesGrid.setOnItemClickListener((parent, itemView, position, id) -> {

            View deleteSite = itemView.findViewById(R.id.delete_site);

            if (deleteSite.getVisibility() == View.GONE) {

                if (shortcuts.get(position).getAddBtn()) {

                    // Before Android P the dialog goes through getFragmentManager, from P on
                    // through the activity's support manager; both show the same dialog under the
                    // tag "lose".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        ShortcutFragment dialogFragment
                                = new ShortcutFragment();
                        dialogFragment.show
                                (getFragmentManager(), "lose");
                    }
                    else{
                        ShortcutFragment dialogFragment
                                = new ShortcutFragment();

                        dialogFragment.show(requireActivity().getSupportFragmentManager(),
                                "lose");
                    }
                    } else {
                    if(!shortcuts.get(position).getUrl().equals("")){
                        goUrl(shortcuts.get(position).getUrl(),false);
                    }
                }
            }
        });
        shortcutAdapter.setOnItemDeleteClickListener(position -> {
            Shortcut shortcut = shortcuts.get(position);
            if (shortcut != null) {
                ((MainActivity)mCtx).deleteShortcut(shortcut);
                shortcutAdapter.notifyDataSetChanged();
            }
        });

        // The edit/delete popup is offered for every entry except the last one in the list.
        // Returning true consumes the long press so the click listener does not also fire.
        sitesGrid.setOnItemLongClickListener((parent, itemView, position, id) -> {
            int bottom = itemView.getBottom();
            int left = itemView.getLeft();

            if (position < shortcuts.size()-1) {
                showShortcutPopupWindow(left + DensityUtils.dip2px(mCtx, 5), bottom + itemView.getMeasuredHeight() + DensityUtils.dip2px(mCtx, 15), position);
            }
            parent.setClickable(false);
            return true;
        });
        mWebLayout = view.findViewById(R.id.web_layout);
        appBarLayout = view.findViewById(R.id.appbar);

        mPageTitle = view.findViewById(R.id.txt_page_title);

        // Tapping the lock or the title sends "input_url" together with the current URL, so the
        // input screen can start from this address.
        secureLock.setOnClickListener(v -> {
            getSearchBar();
        });
        mPageTitle.setOnClickListener(v -> {
            getSearchBar();
        });

        // Fallback thumbnail, used until getThumbnail produces something else.
        mThumbnail = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.home);
        mRefresh = view.findViewById(R.id.browser_refresh);
        // Reload and stop are swapped by onProgressChanged: stop shows while progress is between 1
        // and 99, reload shows otherwise.
        mRefresh.setOnClickListener(v -> {
            if (mAgentWeb != null) {
                mAgentWeb.getWebCreator().getWebView().reload();
            }
        });
        mStopLoading = view.findViewById(R.id.browser_stop_loading);
        mStopLoading.setOnClickListener(v -> {
            if (mAgentWeb != null) {
                mAgentWeb.getWebCreator().getWebView().stopLoading();
            }
        });

        homeLayout = view.findViewById(R.id.home_layout);
        // A tap on the home background shows the delete badges, the next one hides them again.
        homeLayout.setOnClickListener(v -> {
            shortcutAdapter.setShowDelete(!shortcutAdapter.getShowDelete());
            shortcutAdapter.notifyDataSetChanged();
        });

        // Same "input_url" request as getSearchBar, but without a "url" entry.
        mInputHint.setOnClickListener(v -> {
            Log.i("Debug" , "i need send msg to activity");

            Bundle bundle = new Bundle();
            bundle.putString("from", "browser_fragment");
            bundle.putString("action", "input_url");
            mListener.onFragmentInteraction(bundle);
        });

        txtTabNum = view.findViewById(R.id.txt_bt_tab_num);
        // Needs txtTabNum from the line above. It shows how many browser fragments the activity
        // holds.
        updateTabNum();

        imgHome = view.findViewById(R.id.img_bt_home);
        imgList = view.findViewById(R.id.img_bt_list);
        rlBtList = view.findViewById(R.id.rl_bt_list);
        rlBtList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBottomMenu();
            }
            public void popBottomMenu(){
                Bundle bundle = new Bundle();
                bundle.putString("from", "browser_fragment");
                bundle.putString("action", "pop_bottom_menu");
                mListener.onFragmentInteraction(bundle);
            }
        });
        imgBtTabs = view.findViewById(R.id.img_bt_tabs);
        flTabLayout = view.findViewById(R.id.fl_bt_tabs);
        flTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabManageFragment();
            }

            public void showTabManageFragment(){
                Bundle bundle = new Bundle();
                bundle.putString("from", "browser_fragment");
                bundle.putString("action", "show_tab_manage_fragment");
                mListener.onFragmentInteraction(bundle);
            }
        });
        rlBtBack = view.findViewById(R.id.rl_bt_back);
        rlBtBack.setOnClickListener((v) -> {
            goBack();
        });
        rlBtForward= view.findViewById(R.id.rl_bt_forward);
        rlBtForward.setOnClickListener((v) -> {
            if (mAgentWeb != null && mAgentWeb.getWebCreator().getWebView().canGoForward()) {
                mAgentWeb.getWebCreator().getWebView().goForward();
                refreshBackForward();
            }
        });
        rlBtHome= view.findViewById(R.id.rl_bt_home);
        rlBtHome.setOnClickListener((v) -> {
            goHome();
        });

        bottomBarLayout = view.findViewById(R.id.bottom_bar);


        //night mode
        InputStream inputStreamNight = mCtx.getResources().openRawResource(R.raw.night);
        // available() sizes the buffer for the whole raw resource, and a single read fills it. The
        // stream is closed in finally even when the read fails.
        byte[] bufferNight = new byte[0];
        try {
            bufferNight = new byte[inputStreamNight.available()];
            inputStreamNight.read(bufferNight);
        } catch (IOException e) {
            Log.e("io exception", e.getMessage());
        } finally {
            try {
                inputStreamNight.close();
            } catch (IOException e) {
                Log.e("io exception", e.getMessage());
            }
        }
        // NO_WRAP keeps the Base64 text on one line, so it fits inside the single-quoted string
        // passed to atob in the script below.
        css = Base64.encodeToString(bufferNight, Base64.NO_WRAP);
        // The script returns early when an element with id __night already exists.
        // onProgressChanged injects it on every tick, and this check keeps the style from being
        // added more than once.
        nightModeCode = "javascript:(function() {" +
                "if(document.getElementById('__night') != null ){return false;}" +
                " var parent = document.getElementsByTagName('head').item(0);" +
                "var style = document.createElement('style');" +
                "style.id='__night';"+
                "style.type = 'text/css';" +
                "style.innerHTML = window.atob('" + css + "');" +
                "parent.appendChild(style)" +
                "})();";
        // Runs only after all the views it recolours have been found above.
        if(sp.getBoolean(getString(R.string.pref_key_night_mode),false)){
            openNightMode();
        }
        else{
            closeNightMode();
        }


        // All four search-engine icons open the same engine popup at fixed dp offsets.
        imgSearchIcon.setOnClickListener((v) -> {
            showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15), DensityUtils.dip2px(mCtx, 70));
        });
        linearSearchIcon.setOnClickListener((v) -> {
            showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15), DensityUtils.dip2px(mCtx, 70));
        });

        imgSearchIcon2.setOnClickListener((v) -> {
            showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15), DensityUtils.dip2px(mCtx, 70));
        });
        linearSearchIcon2.setOnClickListener((v) -> {
            showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15), DensityUtils.dip2px(mCtx, 70));
        });

        setSearchIcon();

        imgCloseFind.setOnClickListener(this::closeFindOnPage);
        // After each edit the whole text is searched again with findAllAsync; the prev and next
        // buttons then step through the matches.
        edtFind.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mAgentWeb != null) {
                    mAgentWeb.getWebCreator().getWebView().findAllAsync(edtFind.getText().toString());
                }
            }
        });
        rlFindPrev.setOnClickListener(this::findPrev);
        rlFindNext.setOnClickListener(this::findNext);
        // Pull-to-refresh reloads the page. The spinner is stopped by onPageStarted,
        // onProgressChanged or onPageFinished, whichever runs first.
        swipeRefreshLayout.setOnRefreshListener(() -> mAgentWeb.getWebCreator().getWebView().reload());

        // Loads a URL handed over before the view existed, then clears it.
        if(!willOpenUrl.equals("")){
            goUrl(willOpenUrl,false);
            willOpenUrl = "";
        }
        hideVideoBar();
        setTheme();
        isChooseTheme = sp.getBoolean(getString(R.string.pref_key_theme_chosen),false);
        //判断为首次进入空白分页
        if(this.getIsHome()&&!isChooseTheme){
            openThemeSheet();

            isChooseTheme = true;
            SharedPreferences.Editor editor = mCtx.getSharedPreferences(getString(R.string.pref_file_name),
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean(getString(R.string.pref_key_theme_chosen),  isChooseTheme);
            editor.apply();
        }
        AdsManager adsManager = new AdsManager(mCtx);
        // Posting to the main looper makes the banner ad load on a later pass of the message loop,
        // after this setup has finished.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mAdView =  view.findViewById(R.id.adView);
                adsManager.createBannerAd(mAdView);
            }
        });
    }

    public void closeFindOnPage(View view){
        switchFindOnPage(false);
    }

    public void findPrev(View view){
        if (mAgentWeb != null) {
            mAgentWeb.getWebCreator().getWebView().findNext(false);
        }
    }

    public void findNext(View view){
        if (mAgentWeb != null) {
            mAgentWeb.getWebCreator().getWebView().findNext(true);
        }
    }

    /**
     * Runs translate.js from the assets inside the current page. Without a WebView it only shows a
     * toast.
     */
    public void translate(){
        if (mAgentWeb != null) {
            injectJs(mAgentWeb.getWebCreator().getWebView(), "translate.js");
            Toast.makeText(requireActivity(),"The site is being translated..",Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(requireActivity(),"Can't translate this site",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Full mode hides the app bar and the bottom bar and shows a floating button that leaves full
     * mode again. Leaving it restores the bottom bar, and the app bar too but only on a page.
     */
    public void switchFullMode(boolean check){
        fullMode = check;
        if(fullMode){
            floatFullBtn.setVisibility(View.VISIBLE);
            bottomBarLayout.setVisibility(View.GONE);
            // A fully expanded app bar (y is 0) leaves a gap once it is gone, so the web content
            // moves up by the bar's height. Leaving full mode resets the shift to 0.
            if(appBarLayout.getY()==0f){
                webViewLayout.setTranslationY(-appBarLayout.getHeight());
            }
            appBarLayout.setVisibility(View.GONE);
            setMargins(themeBack,0,0,0,0);
        }
        else{
            floatFullBtn.setVisibility(View.GONE);
            bottomBarLayout.setVisibility(View.VISIBLE);
            if(homeLayout.getVisibility()==View.GONE){
                appBarLayout.setVisibility(View.VISIBLE);
            }
        // setMargins takes pixels, so the 54 here is a pixel value, not dp.
        setMargins(themeBack,0,0,0, 54);
            webViewLayout.setTranslationY(0f);
        }
    }

    /**
     * Saves the current page as an MHT web archive in the public Downloads folder, named after the
     * page title with '/' replaced by '_'. For example, "News/Today" becomes "News_Today.mht". It
     * does nothing on the home screen.
     */
    public void downloadPage(){
        if (mAgentWeb != null&&!getIsHome()) {
            String fileName = pageTitle.replace('/', '_') + ".mht";
            String saveFilePath =
                    Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS  +File.separator+ fileName;
            mAgentWeb.getWebCreator().getWebView().saveWebArchive(saveFilePath, false, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // A null path means the archive was not written: no row, and the failure shows.
                    if (s == null) {
                        Toast.makeText(requireContext(), getString(R.string.dl_failed), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The archive is recorded as a finished download (status 2). Its sizes come
                    // from the written file when that file exists.
                    DownloadFile file = new DownloadFile();
                    file.setUrl(mUrl);
                    file.setMimeType("message/rfc822");
                    file.setFileName(fileName);
                    File pendingFile = new File(s);
                    if (pendingFile.exists() && pendingFile.isFile()) {
                        file.setSavedSize(pendingFile.length());
                        file.setFileSize(pendingFile.length());
                    }
                    file.setStatus(2);
                    file.setFileType("mht");
                    file.setDownloadDate(new Date());
                    // Milliseconds divided by 1000 give seconds since the epoch, which fit in an
                    // int. This value becomes the record's task id.
                    file.setTaskId(Integer.parseInt(String.valueOf(new Date().getTime() / 1000)));
                    file.save();
                    Toast.makeText(requireContext(), getString(R.string.dl_page_success), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }



    /**
     * Views whose layout params carry no margins are left unchanged.
     */
    private void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Looks up a drawable named after the lowercased engine title. For example, the title
     * "DuckDuckGo" maps to R.drawable.duckduckgo. The titles saved by the engine popup match its
     * own icon names, and the default "google" maps to the Google icon.
     */
    private void setSearchIcon(){
        String enginePref = sp.getString(getString(R.string.pref_key_search_engine), "google");
        Log.d("ABC", "search icon =" + enginePref);
        int res = mCtx.getResources().getIdentifier(enginePref.toLowerCase(), "drawable", mCtx.getPackageName());
        imgSearchIcon.setImageResource(res);
        imgSearchIcon2.setImageResource(res);
    }

    public void refreshUI(){
        shortcutAdapter.notifyDataSetChanged();
    }

    public void updateSite(){
        shortcutAdapter.notifyDataSetChanged();
    }

    /**
     * Skipped while detached, because the count comes from MainActivity's fragment list.
     */
    public void updateTabNum(){
        if(mCtx != null){
            txtTabNum.setText(""+((MainActivity)mCtx).getBrowserFragmentList().size());
        }
    }

    public String getPageTitle(){
        return pageTitle;
    }

    /**
     * On the home screen it only reapplies the theme picture and keeps the previous mThumbnail. On
     * a page it copies a square from the top-left corner of the WebView's drawing cache, with a
     * side equal to the shorter dimension. For example, a 1080×1920 cache gives a 1080×1080
     * thumbnail. Any exception falls back to the white background picture.
     */
    public Bitmap getThumbnail() {
        try {
            if (homeLayout != null && homeLayout.getVisibility() == View.VISIBLE) {
                homeLayout.setDrawingCacheEnabled(true);
                homeLayout.buildDrawingCache();
                if(homeLayout.getDrawingCache()!=null){
                    if(theme == 1)themeBack.setBackgroundResource(R.drawable.nature);
                    else themeBack.setBackgroundResource(R.drawable.hills);
                }
                else{
                    mThumbnail = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.white_bg);
                }
                homeLayout.setDrawingCacheEnabled(false);
            } else if(!(TextUtils.isEmpty(mUrl)) && !mUrl.equals("about:blank")){
                mAgentWeb.getWebCreator().getWebView().setDrawingCacheEnabled(true);
                mAgentWeb.getWebCreator().getWebView().buildDrawingCache();
                Bitmap bigBitmap = mAgentWeb.getWebCreator().getWebView().getDrawingCache();
                if (bigBitmap != null) {
                    int w = bigBitmap.getWidth();
                    int h = bigBitmap.getHeight();
                    int side = w < h ? w : h;
                    mThumbnail = Bitmap.createBitmap(bigBitmap, 0, 0, side, side, null, false);
                    bigBitmap.recycle();
                }else{
                    mThumbnail = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.white_bg);
                }
                mAgentWeb.getWebCreator().getWebView().setDrawingCacheEnabled(false);
            }

        } catch (Exception e) {
            mThumbnail = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.white_bg);
        }
        return mThumbnail;
    }

    /**
     * Main-frame errors set pageError, so onPageFinished does not record the error page in
     * history.
     */
    public AgentWebUIControllerImplBase getAgentWebUIController(){
        return new AgentWebUIControllerImplBase(){
            @Override
            public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("abc",description);
                pageError = true;
            }

        };
    }

    /**
     * Request code 1 carries a QR scan result; file_req_code carries the file chooser result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //add for qrcode scan
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (requestCode == 1) {
                String result = intent.getStringExtra("SCAN_RESULT");
                if (result != null) {
                    // Text that looks like a URL is normalised with checkUrl and loaded. Any other
                    // text becomes a Google product search with the text URI-encoded.
                    if(UrlUtils.isUrl(result)){
                        goUrl(UrlUtils.checkUrl(result),false);
                        return;
                    }
                    else{
                        String googleEngineUrl="https://www.google.com/m/products?q=";
                        goUrl(googleEngineUrl+Uri.encode(result),false);
                    }
                }
            }
        }

        // A cancelled chooser still answers the WebView with null. This releases the page's file
        // input so it can be opened again.
        if (requestCode == file_req_code) {
            if (resultCode == Activity.RESULT_CANCELED) {
                file_path.onReceiveValue(null);
                return;
            }
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (null == file_path) {
                    return;
                }
                ClipData clipData;
                String stringData;
                // Either value may be missing. Any exception while reading them is treated as "no
                // data".
                try {
                    clipData = intent.getClipData();
                    stringData = intent.getDataString();
                } catch (Exception e) {
                    clipData = null;
                    stringData = null;
                }
                // When both cameras were offered, the one that was used wrote its file and the
                // other one's stays empty.
                String cam_taken = vid_file_data != null && new File(Uri.parse(vid_file_data).getPath()).length() > 0 ? vid_file_data : cam_file_data;
                // A camera capture usually returns no data, so the file written earlier is used.
                // Several picked files arrive as ClipData, and each of their URIs is returned.
                if (clipData == null && stringData == null && cam_taken != null) {
                    results = new Uri[]{Uri.parse(cam_taken)};
                } else {
                    if (clipData != null) {
                        final int numSelectedFiles = clipData.getItemCount();
                        results = new Uri[numSelectedFiles];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            results[i] = clipData.getItemAt(i).getUri();
                        }
                    } else {
                        // A single pick arrives as a data string. Reading a "data" bitmap then
                        // fails, stringData keeps the picked URI, and one result is returned. When
                        // a camera app sends only a thumbnail bitmap, that bitmap is stored in
                        // MediaStore and its new URI is returned.
                        final Bitmap cameraBitmap;
                        try {
                            Bundle data = intent.getExtras();
                            cameraBitmap = (Bitmap) data.get("data");
                            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                            stringData = MediaStore.Images.Media.insertImage(requireActivity().getContentResolver(), cameraBitmap, null,null);
                        } catch (Exception ignored) {
                        }
                        if (stringData != null) results = new Uri[]{Uri.parse(stringData)};
                    }
                }
            }
            // Exactly one reply per chooser. results stays null when nothing could be resolved,
            // and the callback is dropped afterwards.
            file_path.onReceiveValue(results);
            file_path = null;

        } else if (requestCode == file_req_code) {
            if (null == file_data)
                return;
            Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            file_data.onReceiveValue(result);
            file_data = null;
        }
    }

    /**
     * The host activity must implement the listener, or attaching fails. mCtx is kept for the many
     * MainActivity casts in this class.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mCtx = context;
    }

    /**
     * Clearing these references means later calls through mCtx or mListener fail until the
     * fragment is attached again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mCtx = null;
        mAgentWeb = null;
        Log.d("browser debug", "onDetach");
    }

    /**
     * The AgentWeb lifecycle is destroyed before super tears down the view hierarchy.
     */
    @Override
    public void onDestroyView() {
        if(mAgentWeb!=null)
            mAgentWeb.getWebLifeCycle().onDestroy();
        super.onDestroyView();
        Log.d("browser debug", "on destroy");
    }

    @Override
    public void onResume() {
        if(mAgentWeb!=null)
        mAgentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    /**
     * While a page reports a video (canPIP), the WebView is resumed instead of paused, so playback
     * keeps running while the activity is paused. Otherwise the WebView is paused.
     */
    @Override
    public void onPause() {
        if(mAgentWeb!=null){
            if(canPIP){
                mAgentWeb.getWebCreator().getWebView().onResume();
            }else{
                mAgentWeb.getWebCreator().getWebView().onPause();
            }
        }
        super.onPause();
        Log.d("browser debug", "onPause1");
    }

    /**
     * Tabs are switched by hiding and showing fragments. A hidden tab pauses its WebView. A tab
     * that is shown again refreshes its tab count and engine icon, which another tab may have
     * changed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            if(mAgentWeb!=null){
                mAgentWeb.getWebCreator().getWebView().onPause();
                Log.d("browser debug", "onPause");
            }
        } else {
            updateTabNum();
            setSearchIcon();
            if(mAgentWeb!=null)
            mAgentWeb.getWebCreator().getWebView().onResume();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    /**
     * Back is handled in this order: close the find bar, go back in page history, let the home
     * screen fall through to the default handling, remove a popup tab, otherwise go to the home
     * screen. Every branch except the home-screen one consumes the press.
     */
    @Override
    public boolean onBackPressedSupport() {

        if(lyFindOnPageLayout.getVisibility() == View.VISIBLE){
            switchFindOnPage(false);
            return true;
        }
        else if (mAgentWeb != null && mAgentWeb.getWebCreator().getWebView().canGoBack()&&!mUrl.equals("")) {
            mAgentWeb.back();
            return true;
        }
        else if(homeLayout.getVisibility()!= View.GONE) {
            return super.onBackPressedSupport();
        }
        else if(popup){
            Bundle bundle = new Bundle();
            bundle.putString("from", "browser_fragment");
            bundle.putString("action", "remove_fragment");
            mListener.onFragmentInteraction(bundle);
        }
        else {
            goHome();
        }
        return true;
    }

    /**
     * Toolbar back: it closes the find bar if that is open, otherwise steps back in history. It
     * then refreshes the back and forward icons either way.
     */
    public void goBack(){
        boolean backed = false;
        if(lyFindOnPageLayout.getVisibility() == View.VISIBLE){
            switchFindOnPage(false);
            backed = true;
        }
        if(!backed){
            if (mAgentWeb != null && mAgentWeb.getWebCreator().getWebView().canGoBack()) {
                mAgentWeb.back();
            }
        }
        refreshBackForward();
    }

    private void startAnimation() {
        Animation paragraphAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.scroll_animation);
        try {
            videoBarUrl.startAnimation(paragraphAnimation);
        }
        catch (Exception ignored){

        }
    }

    private List<Shortcut> shortcuts;

    /**
     * Only one shortcut popup is shown at a time. The position is captured in the edit and delete
     * handlers, which look the shortcut up again when tapped.
     */
    private void showShortcutPopupWindow(int xOffset, int yOffset, int position) {
        if (mShortcutPopupWindow == null || !mShortcutPopupWindow.isShowing()) {
            float endMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.5f, getResources().getDisplayMetrics());
            LayoutInflater layoutInflater
                    = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupView = layoutInflater.inflate(R.layout.shortcut_popup_window, null, false);
            View parentView = LayoutInflater.from(mCtx).inflate(R.layout.fragment_browser, null);

            mShortcutPopupWindow = new PopupWindow(
                    popupView, DensityUtils.dip2px(mCtx, 110), DensityUtils.dip2px(mCtx, 80));

            mShortcutPopupWindow.setBackgroundDrawable(new BitmapDrawable());

            mShortcutPopupWindow.setOutsideTouchable(true);

            mShortcutPopupWindow.setFocusable(true);

            mShortcutPopupWindow.showAtLocation(parentView, Gravity.TOP | Gravity.END ,(int)endMargin, yOffset+(int)topMargin);

            popupView.findViewById(R.id.edit_shortcut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Shortcut shortcut = shortcuts.get(position);
                    if (shortcut != null) {
                        ShortcutFragment fragment = ShortcutFragment.newInstance(shortcut);
                        fragment.show(requireActivity().getSupportFragmentManager(), "lose");
                    }
                    mShortcutPopupWindow.dismiss();
                }
            });
            popupView.findViewById(R.id.delete_shortcut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Shortcut shortcut = shortcuts.get(position);
                    if (shortcut != null) {
                        ((MainActivity) mCtx).deleteShortcut(shortcut);
                        shortcutAdapter.notifyDataSetChanged();
                    }
                    mShortcutPopupWindow.dismiss();
                }
            });
        }
    }

    /**
     * The engine list is fixed. Picking an entry saves its title under the search-engine key, and
     * setSearchIcon later maps that title back to the drawable of the same name.
     */
    private void showSearchEnginesPopupWindow(int xOffset, int yOffset) {
        if (mSearchPopupWindow == null || !mSearchPopupWindow.isShowing()) {
            float endMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.5f, getResources().getDisplayMetrics());
            LayoutInflater layoutInflater
                    = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupView = layoutInflater.inflate(R.layout.search_engines_popup_window, null, false);
            View parentView = LayoutInflater.from(mCtx).inflate(R.layout.fragment_browser, null);

            mSearchPopupWindow = new PopupWindow(
                    popupView, DensityUtils.dip2px(mCtx, 150), ViewGroup.LayoutParams.WRAP_CONTENT);

            mSearchPopupWindow.setBackgroundDrawable(new BitmapDrawable());

            mSearchPopupWindow.setOutsideTouchable(true);

            mSearchPopupWindow.setFocusable(true);

            mSearchPopupWindow.showAtLocation(parentView, Gravity.TOP | Gravity.END ,(int)endMargin, yOffset+(int)topMargin);

            ListView listView = popupView.findViewById(R.id.search_engine_list);

            ArrayList<SearchEngineItem> itemArrayList = new ArrayList<SearchEngineItem>();
            itemArrayList.add(new SearchEngineItem("Google", R.drawable.google));
            itemArrayList.add(new SearchEngineItem("Bing", R.drawable.bing));
            itemArrayList.add(new SearchEngineItem("Yahoo", R.drawable.yahoo));
            itemArrayList.add(new SearchEngineItem("DuckDuckGo", R.drawable.duckduckgo));
            itemArrayList.add(new SearchEngineItem("Baidu", R.drawable.baidu));
            itemArrayList.add(new SearchEngineItem("Yandex", R.drawable.yandex));



            listView.setAdapter(new SearchEnginesAdapter(mCtx, itemArrayList));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View itemView, int position, long id) {
                    SearchEngineItem searchEngineItem = itemArrayList.get(position);
                    imgSearchIcon.setImageResource(searchEngineItem.getIcon());
                    imgSearchIcon2.setImageResource(searchEngineItem.getIcon());

                    SharedPreferences.Editor editor = mCtx.getSharedPreferences(getString(R.string.pref_file_name),
                            Context.MODE_PRIVATE).edit();
                    editor.putString(getString(R.string.pref_key_search_engine), searchEngineItem.getTitle());
                    editor.apply();

                    mSearchPopupWindow.dismiss();
                }
            });

        }
    }

    /**
     * Unlike the hint's listener, this request carries the current URL.
     */
    private void getSearchBar() {
        Bundle bundle = new Bundle();
        bundle.putString("from", "browser_fragment");
        bundle.putString("action", "input_url");
        bundle.putString("url", mUrl);
        mListener.onFragmentInteraction(bundle);
    }

    private LinearLayout lyFindOnPageLayout;
    private EditText edtFind;
    private ImageView imgCloseFind;
    private RelativeLayout rlFindNext,rlFindPrev;
    /**
     * Has no effect on the home screen. Opening the find bar switches the app bar to
     * exit-until-collapsed, puts the find field in place of the top bar, focuses it and shows the
     * keyboard. Closing it restores scroll, enter-always and snap, hides the keyboard, clears the
     * highlights and empties the field.
     */
    public void switchFindOnPage(boolean status){
        if(!getIsHome()){
            InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) browserTopBarLayout.getLayoutParams();
            if(status){
                edtFind.setFocusable(true);
                edtFind.setFocusableInTouchMode(true);
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
                lyFindOnPageLayout.setVisibility(View.VISIBLE);
                browserTopBarLayout.setVisibility(View.GONE);
                edtFind.requestFocus();
                imm.showSoftInput(edtFind, 0);
            }
            else{
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL|
                        AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS|
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
                lyFindOnPageLayout.setVisibility(View.GONE);
                browserTopBarLayout.setVisibility(View.VISIBLE);
                imm.hideSoftInputFromWindow(((MainActivity)mCtx).getWindow().getDecorView().getWindowToken(), 0);
                if(mAgentWeb!=null)mAgentWeb.getWebCreator().getWebView().clearMatches();
                edtFind.setText("");
            }
        }
    }

    /**
     * Adds a script tag for a remote debugging console to the page, starts the console once the
     * script loads, and slides the bottom bar away so the console is visible.
     */
    public void inspectElement(){
        if (mAgentWeb != null) {
            mAgentWeb.getWebCreator().getWebView().loadUrl(
                    "javascript:(function () {var script=document.createElement('script');script.src='//cdn.jsdelivr.net/npm/eruda';document.body.appendChild(script); script.onload = function () { eruda.init() } })();"
            );
            hideBottomBar();
        }
    }

    /**
     * Sends the page's HTML back through the "browser" bridge. JsInterface.showHtml stores it in
     * ReaderFragment.pageHtml a moment later, not before this method returns.
     */
    public void getHtml(){
        if (mAgentWeb != null) {
            mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:window.browser.showHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }
    }

    /**
     * Central entry point for loading. It switches to the browser face, recolours the bottom bar
     * for night or day, and either reuses the AgentWeb or builds it on the first call. showHome
     * also calls it with "" before hiding the browser views again.
     */
    public void goUrl(String url,boolean fromInput){
        secureLock.setVisibility(View.GONE);
        hideBackground();
        hideVideoBar();
        this.fromInput = fromInput;
        showBrowser();
        mUrl = url;

        if(sp.getBoolean("night_mode", false)){
            bottomBarLayout.setBackgroundResource(R.drawable.shape_bottom_bar_night);
            ((MainActivity)mCtx).changeStatusBarColor(true);
            imgList.setColorFilter(mCtx.getResources().getColor(R.color.white));
            imgHome.setColorFilter(mCtx.getResources().getColor(R.color.white));
            imgBtTabs.setColorFilter(mCtx.getResources().getColor(R.color.white));
            txtTabNum.setTextColor( mCtx.getResources().getColor(R.color.white));
        }
        else{
            bottomBarLayout.setBackgroundResource(R.drawable.shape_bottom_bar);
            ((MainActivity)mCtx).changeStatusBarColor(false);
            imgList.setColorFilter(mCtx.getResources().getColor(R.color.black));
            imgHome.setColorFilter(mCtx.getResources().getColor(R.color.black));
            imgBtTabs.setColorFilter(mCtx.getResources().getColor(R.color.black));
            txtTabNum.setTextColor( mCtx.getResources().getColor(R.color.black));
        }

        // Once built, the AgentWeb is kept, and later loads go through its URL loader.
        if (mAgentWeb != null) {
            mAgentWeb.getUrlLoader().loadUrl(mUrl);
        } else {
            // The nested-scroll WebView with ScrollingViewBehavior lets the app bar collapse and
            // expand as the page scrolls.
            NestedScrollAgentWebView webView = new NestedScrollAgentWebView(mCtx);
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);

            params.setBehavior(new AppBarLayout.ScrollingViewBehavior());

            mAgentWeb = AgentWeb.with(this)
                    .setAgentWebParent(mWebLayout,-1, params)
                    .useDefaultIndicator(-15902768, 2)

                    .setAgentWebWebSettings(new WebSettings(mCtx))
                    .setWebView(webView)
                    .setWebChromeClient(mWebChromeClient)
                    .setWebViewClient(mWebViewClient)
                    .setPermissionInterceptor(mPermissionInterceptor)
                    .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                    .setMainFrameErrorView(R.layout.web_error_page,-1)
                    .setAgentWebUIController(getAgentWebUIController())
                    .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                    .createAgentWeb()
                    .ready()
                    .go(mUrl);

            // WebView downloads go to a confirmation sheet. commitAllowingStateLoss lets the
            // transaction go through even when the callback arrives after the state has been
            // saved.
            mAgentWeb.getWebCreator().getWebView().setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    requireActivity().getSupportFragmentManager().beginTransaction().
                            add(DownloadBottomSheetFragment.newInstance(url,contentDisposition,mimetype,contentLength), "dl_confirm")
                            .commitAllowingStateLoss();
                }
            });
            // Page scripts reach JsInterface as window.browser; getHtml's showHtml call is one
            // such call.
            mAgentWeb.getWebCreator().getWebView().addJavascriptInterface(new JsInterface(), "browser");
            // Long-pressing an image, or a link that wraps an image, opens the image popup at the
            // last touch point. Every other long press is left to the WebView.
            mAgentWeb.getWebCreator().getWebView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    WebView.HitTestResult hitTestResult = mAgentWeb.getWebCreator().getWebView().getHitTestResult();
                    if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                            hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        //获取图片的路径
                        String imageUrl = hitTestResult.getExtra();
                        showPopupWindow(imageUrl);
                        return true;
                    }
                    return false;
                }
            });

            // Only records a copy of each ACTION_DOWN. Returning false lets the WebView handle the
            // touch as usual.
            mAgentWeb.getWebCreator().getWebView().setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        mEvent = MotionEvent.obtain(motionEvent);
                    }
                    return false;
                }
            });
        }
        refreshBackForward();
        mPageTitle.setText(mUrl);
    }

    private class JsInterface {
        @JavascriptInterface
        public boolean video(int playingVideoIndex, boolean canPIP) {
            BrowserFragment.this.canPIP = canPIP;
            // 更新 isVideoPlaying
            isVideoPlaying = canPIP;
            BrowserFragment.this.playingVideoIndex = playingVideoIndex;
            Log.d("playingVideo","playingVideoIndex from JavascriptInterface: "+playingVideoIndex);
            if (isVideoPlayingListener != null) {
                isVideoPlayingListener.onVideoPlayingChanged(canPIP);
            }
            return false;
        }
        @JavascriptInterface
        public void showHtml(String html) {
            ReaderFragment.pageHtml = html;
        }
    }
    public boolean isVideoPlaying = false;
    private int playingVideoIndex = 0;

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("TAG", "onDown: ");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("TAG", "onSingleTapConfirmed: ");
            if (fullVideoTouch != null) {
                fullVideoTouch.onClick(e);
            }
            return true;
        }
    }

    /**
     * Each enabled icon gets a white or black tint to match night mode. Disabled icons only have
     * their image swapped.
     */
    private void refreshBackForward() {
        if (mAgentWeb != null) {
            if (mAgentWeb.getWebCreator().getWebView().canGoBack()) {
                imgBack.setImageResource(backResId);
                if(sp.getBoolean("night_mode", false)){
                    imgBack.setColorFilter(mCtx.getResources().getColor(R.color.white));
                }
                else{
                    imgBack.setColorFilter(mCtx.getResources().getColor(R.color.black));
                }
            } else {
               imgBack.setImageResource(backDisabledResId);
            }

            if (mAgentWeb.getWebCreator().getWebView().canGoForward()) {
                imgForward.setImageResource(forwardResId);
                if(sp.getBoolean("night_mode", false)){
                    imgForward.setColorFilter(mCtx.getResources().getColor(R.color.white));
                }
                else{
                    imgForward.setColorFilter(mCtx.getResources().getColor(R.color.black));
                }
            } else {
                imgForward.setImageResource(forwardDisabledResId);
            }
        }
    }
    /**
     * Needs homeLayout, so it can only be called after onViewCreated.
     */
    public boolean getIsHome(){
        return homeLayout.getVisibility() == View.VISIBLE;
    }
    /**
     * Set by main-frame errors and reset at the end of every onPageFinished, so an error page is
     * never added to history.
     */
    private boolean pageError = false;
    private WebViewClient mWebViewClient = new WebViewClient() {

        // Each history entry hides the video bar, clears canPIP and writes a googtrans cookie for
        // the page's domain. For example, a device language of "fr" gives "googtrans=/auto/fr".
        // Failures while building the cookie are ignored.
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean updateHistory) {
            hideVideoBar();
            canPIP = false;
            try {
                AgentWebConfig.syncCookie(
                        UrlUtils.getDomainName(view.getUrl()),
                        "googtrans=/auto/" + phoneLang);
            } catch (Exception e) {
            }
            super.doUpdateVisitedHistory(view, url, updateHistory);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame()) {
                pageError = true;
            }
        }
        // Every resource request starts a ContentSearch inspection of that URL. A found video is
        // stored and the bar is shown on the UI thread, and the default SSL socket factory is put
        // back when the inspection ends. video.js is also injected again for each resource.
        @Override
        public void onLoadResource(WebView view, String url) {
            String pageUrl = view.getUrl();
            String pageName = view.getTitle();
            new ContentSearch(requireActivity(), url, pageUrl, pageName) {
                @Override
                public void onStartInspectingURL() {
                }

                @Override
                public void onFinishedInspectingURL(boolean finished) {
                    HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSF);
                }

                @Override
                public void onVideoFound(String size, String type, String name, String link, String referer, boolean m3u8, String userAgent, boolean muxing) {
                    try {
                        if(link != null&&name!=null){
                            video = new Video(link,name,referer,type,size, userAgent, m3u8, muxing);
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showVideoBar();
                                }
                            });
                        }
                    }
                    catch (Exception ignored){

                    }
                }
            }.start();
            injectJs(view, "video.js");
        }
        // Ad blocking is on unless the preference turns it off. Each URL is classified by
        // AdBlocker once and the answer is cached in loadedUrls; ads get an empty response instead
        // of a network load.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if(!sp.getBoolean(getString(R.string.pref_key_ad_block),true)){
                return super.shouldInterceptRequest(view, url);
            }
            boolean isAd;
            if (!loadedUrls.containsKey(url)) {
                isAd = AdBlocker.isAd(url);
                loadedUrls.put(url, isAd);
            } else {
                isAd = loadedUrls.get(url);
            }
            return isAd ? AdBlocker.createEmptyResource() :
                    super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
            if(!sp.getBoolean(getString(R.string.pref_key_ad_block),true)){
                return super.shouldInterceptRequest(view, request);
            }
            boolean isAd;
            if (!loadedUrls.containsKey(request.getUrl().toString())) {
                isAd = AdBlocker.isAd(request.getUrl().toString());
                loadedUrls.put(request.getUrl().toString(), isAd);
            } else {
                isAd = loadedUrls.get(request.getUrl().toString());
            }
            return isAd ? AdBlocker.createEmptyResource() :
                    super.shouldInterceptRequest(view, request);
        }

        // These callbacks run on WebView background threads, so the cache is a ConcurrentHashMap.
        private Map<String, Boolean> loadedUrls = new ConcurrentHashMap<>();

        // String overload: it records the URL, resets the video state and returns false so the
        // WebView loads the page itself.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mUrl = url;
            hideVideoBar();
            canPIP = false;
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // Links that are not http(s) are parsed as intent URIs and sent to other apps. The
            // BROWSABLE category, together with clearing the component and the selector, limits
            // them to activities that accept browsable intents. A missing app still consumes the
            // link. A malformed URI returns false and falls through to the WebView.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // Handle other schemes

                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);

                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return true;
                } catch (URISyntaxException ignored) {

                }
                return false;
            }
            mUrl = url;
            // For http(s) links the stored Tab row gets the new URL, so a restored tab reopens at
            // this address.
            if(tabId > 0){
                Tab tab = LitePal.find(Tab.class,tabId);
                if(tab!=null){
                    tab.setUrl(url);
                    tab.save();
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The lock icon shows only for URLs that start with "https".
            if (url.startsWith("https")) {
                secureLock.setVisibility(View.VISIBLE);
            } else {
                secureLock.setVisibility(View.GONE);
            }


            refreshBackForward();
            if(swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        // Records the finished page in history, except for empty or blank URLs, error pages and
        // incognito tabs. It also injects youtube.js on hosts that contain ".youtube.com".
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mUrl = url;

            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            isYoutube = url.contains(".youtube.com");
           if(isYoutube){
                injectJs(view, "youtube.js");
            }


            if (!mUrl.equals("") && !mUrl.equals("about:blank")&&!pageError&&!sp.getBoolean(getString(R.string.pref_key_incognito_mode), false)) {

                // add this address to the history or update the existing entry
                if (history != null && history.getUrl().equals(mUrl)) {
                    history.setTitle(pageTitle);
                    historyController.update(history);
                    Log.d("history", "update");
                } else {
                    history = new History();
                    history.setTitle(pageTitle);
                    history.setUrl(mUrl);
                    historyController.add(history);
                    Log.d("history", "null new it");
                }
            }

            pageError = false;
            refreshBackForward();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    };



    private WebChromeClient mWebChromeClient = new ChromeClient();


    /**
     * Handles the file chooser, fullscreen video, popup windows, alerts, progress, titles and
     * favicons for the AgentWeb instance.
     */
    private class ChromeClient extends  WebChromeClient{
        View customView;
        android.webkit.WebChromeClient.CustomViewCallback mCustomViewCallback;
        private int mOriginalSystemUiVisibility;
        /**
         * Returns false while the storage or camera permission is missing. file_permission then
         * asks for both, so the first tap does nothing and a later tap opens the chooser.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            if (file_permission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                file_path = filePathCallback;
                Intent takePictureIntent = null;
                Intent takeVideoIntent = null;
                vid_file_data = null;
                boolean includeImg = false;
                boolean includeVideo = false;
                for (String acceptTypes : fileChooserParams.getAcceptTypes()) {
                    String[] splitTypes = acceptTypes.split(", ?+"); // split into chunks so that multiple values can be detected
                    for (String acceptType : splitTypes) {
                        switch (acceptType) {
                            case "*/*":
                                includeImg = true;
                                includeVideo = true;
                                break;
                            case "image/*":
                                includeImg = true;
                                break;
                            case "video/*":
                                includeVideo = true;
                                break;
                        }
                    }
                }
                if (fileChooserParams.getAcceptTypes().length == 0) { //no `accept` attribute was specified
                    //`accept` attribute is empty or absent, so allow all input sources
                    includeImg = true;
                    includeVideo = true;
                }
                // The photo goes to a temporary file, and its "file:" URI is kept in
                // cam_file_data. When no file can be made, the photo option is dropped.
                if (includeImg) {
                    takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        File photoFile = null;
                        try {
                            photoFile = create_image();
                            takePictureIntent.putExtra("PhotoPath", cam_file_data);
                        } catch (IOException ex) {
                        }
                        if (photoFile != null) {
                            cam_file_data = "file:" + photoFile.getAbsolutePath();
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        } else {
                            takePictureIntent = null;
                            cam_file_data = null;
                        }
                    }
                }
                // Same as the photo branch, for video: a temporary .3gp file whose URI is kept in
                // vid_file_data.
                if (includeVideo) {
                    takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    if (takeVideoIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        File videoFile = null;
                        try {
                            videoFile = create_video();
                        } catch (IOException ex) {
                        }
                        if (videoFile != null) {
                            vid_file_data = "file:" + videoFile.getAbsolutePath();
                            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                        } else {
                            takeVideoIntent = null;
                            vid_file_data = null;
                        }
                    }
                }
                // The chooser opens on the file picker, with the capture intents that could be
                // built offered as extra choices.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType(file_type);
                Intent[] intentArray;
                if (takePictureIntent != null && takeVideoIntent != null) {
                    intentArray = new Intent[]{takePictureIntent, takeVideoIntent};
                } else if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else if (takeVideoIntent != null) {
                    intentArray = new Intent[]{takeVideoIntent};
                } else {
                    intentArray = new Intent[0];
                }
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, file_req_code);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Takes the fullscreen video view off the window's decor view, tells the WebView it is
         * gone, and restores the saved system UI flags.
         */
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            x1 = 0f;
            x2=0f;
            ((FrameLayout) requireActivity().getWindow().getDecorView()).removeView(customView);
            customView = null;
            mCustomViewCallback.onCustomViewHidden();
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
        }

        /**
         * A second show request while a view is already up hides the current one instead of
         * showing the new one. Otherwise the video view covers the whole decor view and the status
         * bar is hidden.
         */
        @Override
        public void onShowCustomView(View view, android.webkit.WebChromeClient.CustomViewCallback callback) {
            mOriginalSystemUiVisibility =  requireActivity().getWindow().getDecorView().getSystemUiVisibility();
            if (this.customView != null) {
                this.onHideCustomView();
                return;
            }
            this.customView = view;
            ((FrameLayout) requireActivity().getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.mCustomViewCallback = callback;
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        /**
         * Popups get a temporary WebView through WebViewTransport. That WebView's client catches
         * the popup's first URL and handles it by preference: 0 asks through openBottomSheet, 1
         * opens a new tab, 2 blocks it with a toast.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            boolean result = false;
            final int popUpSetting = sp.getInt(mCtx.getString(R.string.pref_key_pop_up),0);
            if (!isVideoFullscreen) {
                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                newWebView.setWebViewClient(new WebViewClient() {
                    int times = 0;
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // times makes the popup setting apply once per popup WebView. Every later
                        // load goes to the String overload, which returns false.
                        if (times == 0) {
                            if (isVideoFullscreen)
                                return false;
                            String url = request.getUrl().toString();
                            switch (popUpSetting) {
                                case 0:
                                    openBottomSheet(url);
                                    break;
                                case 1:
                                    Bundle bundle = new Bundle();
                                    bundle.putString("from", "browser_fragment");
                                    bundle.putString("action", "add_browser_fragment");
                                    bundle.putString("url", url);
                                    mListener.onFragmentInteraction(bundle);
                                    break;
                                case 2:
                                    Toast.makeText(mCtx,"Popup blocked",Toast.LENGTH_SHORT).show();
                                    return false;
                                default:
                                    return false;
                            }
                            times++;
                        }
                        return shouldOverrideUrlLoading(view, request.getUrl().toString());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                });
                result = true;
            }
            return result;
        }

        /**
         * Shows the alert text in a dialog. The result is cancelled at once, so the page's script
         * carries on without waiting for the dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(requireActivity())
                    .setMessage(message)
                    .setNeutralButton("OK",
                            (dialog, which) -> dialog.dismiss()).show();
            result.cancel();
            return true;
        }

        /**
         * Each progress tick hides the video bar, stops the refresh spinner and clears canPIP.
         * When both "night_mode" and "night_site" are on, it injects the night style again.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            //进度有变化重新隐藏videobar
            hideVideoBar();
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            canPIP = false;
            if(sp.getBoolean("night_mode", false)&&sp.getBoolean("night_site", false)) {
                mAgentWeb.getWebCreator().getWebView().loadUrl(nightModeCode);
            }
            if (newProgress > 0 && newProgress < 100) {
                mRefresh.setVisibility(View.GONE);
                mStopLoading.setVisibility(View.VISIBLE);
            } else {
                mRefresh.setVisibility(View.VISIBLE);
                mStopLoading.setVisibility(View.GONE);
            }
        }

        /**
         * The title feeds the toolbar, pageTitle (used by history and downloadPage) and the stored
         * Tab row, which also gets the WebView's current URL.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            if (mPageTitle != null) {
                mPageTitle.setText(title);
            }

            pageTitle = title;
            if(tabId > 0){
                Tab tab = LitePal.find(Tab.class,tabId);
                if(tab!=null){
                    tab.setTitle(title);
                    tab.setUrl(view.getUrl());
                    tab.save();
                }
            }
        }

        /**
         * Stores the favicon as PNG bytes on the history row of the current URL, if that row
         * exists. Any failure is ignored.
         */
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            if(icon != null) {
                try {
                    History history = historyController.queryByUrl(mAgentWeb.getWebCreator().getWebView().getUrl());
                    if (history != null) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        historyController.updateIcon(history,outputStream.toByteArray());
                    }
                }
                catch (Exception e){

                }
            }
        }
    }

    /**
     * createTempFile adds its own random digits after the time-stamped prefix. The file sits in
     * the app's own pictures directory.
     */
    private File create_image() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Video temp files use a .3gp suffix and the same app pictures directory as photos.
     */
    private File create_video() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String imageFileName = "file_" + timeStamp + "_";
        File storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".3gp", storageDir);
    }

    /**
     * Below Android M it always returns true. Otherwise it returns true only when both the storage
     * and camera permissions are held; if not, it asks for both and returns false.
     */
    public boolean file_permission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Needs a recorded touch. The popup is placed 60dp to the left of the finger. "View" loads the
     * image in this tab; "Save" stores the URL and starts the permission request, and the granted
     * branch in onCreate then downloads it.
     */
    private void showPopupWindow(String url) {
        if ((mPopupWindow == null || !mPopupWindow.isShowing()) && mEvent != null) {
            LayoutInflater layoutInflater
                    = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupView = layoutInflater.inflate(R.layout.long_click_popup_window, null, false);
            View parentView = LayoutInflater.from(mCtx).inflate(R.layout.fragment_browser, null);

            mPopupWindow = new PopupWindow(
                    popupView, DensityUtils.dip2px(mCtx, 120), DensityUtils.dip2px(mCtx, 80));

            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

            mPopupWindow.setOutsideTouchable(true);

            mPopupWindow.setFocusable(true);

            mPopupWindow.showAtLocation(parentView,
                    Gravity.TOP | Gravity.START,
                    (int) mEvent.getRawX() - DensityUtils.dip2px(mCtx,60),
                    (int) (mEvent.getRawY()) -  popupView.getMeasuredHeight());


            popupView.findViewById(R.id.popup_view_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goUrl(url,false);
                    mPopupWindow.dismiss();
                }
            });
            popupView.findViewById(R.id.popup_save_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingDownloadUrl = url;
                    requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
        }
    }

    private ActivityResultLauncher<String> requestPermissionLauncher;
    private String pendingDownloadUrl;

    /**
     * Fetches the URL only to read its headers, then offers the same confirmation sheet as WebView
     * downloads. A response without content-length shows nothing, and a failure is only logged.
     */
    private void download2(String url){
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(true).build();
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("br2", "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.header("content-length")!=null){
                    long length = Long.parseLong(Objects.requireNonNull(response.header("content-length")));
                    String type=response.header("content-type");
                    String contentDisposition = response.header("content-disposition");
                    requireActivity().getSupportFragmentManager().beginTransaction().
                            add(DownloadBottomSheetFragment.newInstance(url,contentDisposition,type,length), "dl_confirm")
                            .commitAllowingStateLoss();
                }
                // The body is never read; closing the response frees the connection.
                response.close();
            }
        });
    }
    private boolean inPIP;


    @Override
    public void onPictureInPictureModeChanged(boolean inPIP) {
        super.onPictureInPictureModeChanged(inPIP);
        this.inPIP = inPIP;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    private void enterPiPMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PictureInPictureParams.Builder builder
                        = new PictureInPictureParams.Builder();
                builder.setAspectRatio(new Rational(200, 150));
                PictureInPictureParams pictureInPictureParams = builder.build();
                requireActivity().enterPictureInPictureMode(pictureInPictureParams);
            }
            catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a script from the assets and runs it wrapped in a function through a javascript: URL.
     * Lines are joined without line breaks, so an asset line that ends in a // comment would
     * swallow the code after it. A missing asset is only logged.
     */
    public void injectJs(WebView webView,String js) {
        try {
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = requireActivity().getAssets().open(js);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            webView.loadUrl("javascript:(function() {" + sb + "})()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showBackground(){
        themeBack.setVisibility(View.VISIBLE);
    }

    private void hideBackground(){
        themeBack.setVisibility(View.GONE);
    }

    private void showBottomBar(){
        bottomBarLayout.animate().translationY(0);
    }

    /**
     * Slides the bar down by its own height, which moves it just off screen.
     */
    private void hideBottomBar(){
        bottomBarLayout.animate().translationY(bottomBarLayout.getHeight());
    }

    /**
     * Calls goUrl with "" first, which recolours the bars and creates the WebView if needed, then
     * hides the browser views. The Tab row is reset to the home title and an empty URL.
     */
    public void showHome(){
        goUrl("",false);
        homeLayout.setVisibility(View.VISIBLE);
        webViewLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        mWebLayout.setVisibility(View.GONE);
        appBarLayout.setVisibility(View.GONE);
        if(tabId > 0){
            Tab tab = LitePal.find(Tab.class,tabId);
            if(tab!=null){
                tab.setTitle(getString(R.string.home));
                tab.setUrl("");
                tab.save();
            }
        }
    }

    public void showBrowser(){
        homeLayout.setVisibility(View.GONE);
        webViewLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        mWebLayout.setVisibility(View.VISIBLE);
        // In full mode the app bar stays hidden even on a page.
        if(fullMode){
            appBarLayout.setVisibility(View.GONE);
        }
        else{
            appBarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters here: showHome's goUrl sets page colours, and the lines that follow turn the
     * bar transparent and the icons white for the home screen. It also resets mUrl and pageTitle
     * and shows the theme picker if no theme has been chosen yet.
     */
    public void goHome(){
        hideVideoBar();
        showBottomBar();
        showHome();
        showBackground();

        bottomBarLayout.setBackgroundColor(Color.TRANSPARENT);

        ((MainActivity)mCtx).setStatusBarColor();

        canPIP = false;
        mUrl = "";
        pageTitle =  getResources().getString(R.string.new_tab) ;
        if(!isChooseTheme){
            isChooseTheme = true;
            openThemeSheet();
            SharedPreferences.Editor editor = mCtx.getSharedPreferences(getString(R.string.pref_file_name),
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean(getString(R.string.pref_key_theme_chosen),  isChooseTheme);
            editor.apply();
        }
        imgList.setColorFilter(mCtx.getResources().getColor(R.color.white));
        imgHome.setColorFilter(mCtx.getResources().getColor(R.color.white));
        imgBtTabs.setColorFilter(mCtx.getResources().getColor(R.color.white));
        txtTabNum.setTextColor( mCtx.getResources().getColor(R.color.white));
    }

    /**
     * Same camera-permission and ScanActivity flow as the QR button. The result arrives in
     * onActivityResult under request code 1.
     */
    public void scan() {
        AndPermission.with(mCtx)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        startActivityForResult(new Intent(mCtx, ScanActivity.class), 1);
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {

                    }
                })
                .start();
    }

    /**
     * 根据网址获取文件名
     * /welcome_01.png?x-oss-process=image/resize
     */
    private String getFileName(String url) throws UnsupportedEncodingException {
        // Example from the comment above: the query is cut at '?', everything after the last '/'
        // is kept, and the result is URL-decoded, giving "welcome_01.png". A '?' at index 0 is not
        // cut.
        int i = url.indexOf("?");
        if (i > 0) {
            url = url.substring(0, i);
        }
        url = url.substring(url.lastIndexOf("/") + 1);
        url = URLDecoder.decode(url, "UTF-8");
        return url;
    }

    /**
     * 下载模块
     */
    public void downloadFile(String filename, String url, String mimeType, long contentLength) throws UnsupportedEncodingException {
        // The extension comes from the MIME type when one is given, otherwise from the text after
        // the file name's last dot. For example, "report.pdf" with no MIME type gives "pdf".
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String fileType;
        if (TextUtils.isEmpty(mimeType)) {
            fileType = filename.substring(filename.lastIndexOf(".") + 1);
        } else {
            fileType = mime.getExtensionFromMimeType(mimeType);
        }
            // While detached nothing is started. Otherwise a FileDownloader task writes to the
            // public Downloads folder and reports to the activity's download listener.
            if (mCtx != null) {
                String path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                        + File.separator + filename;
                BaseDownloadTask task = FileDownloader.getImpl().create(url);
                task
                        .setPath(path)
                        .addHeader("Connection", "close")
                        .setListener(((MainActivity)mCtx).getDownloadListener());
                int taskId = task.start();
                Log.d("dl", "savePath when start downloading" + path);
            /*
            配置下载记录
            */
                DownloadFile downloadFile = new DownloadFile();
                downloadFile.setUrl(url);
                downloadFile.setMimeType(mimeType);
                downloadFile.setFileName(filename);
                // An unknown or zero length leaves the size unset. The record starts at 0 saved
                // bytes with status -1 and carries the downloader's task id.
                if(contentLength>0){
                    downloadFile.setFileSize(contentLength);
                }
                downloadFile.setSavedSize(0L);
                downloadFile.setStatus(-1);
                downloadFile.setFileType(fileType);
                downloadFile.setDownloadDate(new Date());
                downloadFile.setTaskId(taskId);
                downloadFile.save();

                // The new record is posted only when something subscribes to DownloadMessage, so a
                // download list on screen can add the row at once.
                if (EventBus.getDefault().hasSubscriberForEvent(DownloadMessage.class)) {
                    DownloadMessage message = new DownloadMessage(downloadFile);
                    EventBus.getDefault().post(message);
                }
            }
    }
}
