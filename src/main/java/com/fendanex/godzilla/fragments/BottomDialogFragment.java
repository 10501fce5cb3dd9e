/*
 * Builds the browser's bottom-sheet menu: a grid of ten main actions that can switch in place to
 * an eight-item second page of page tools. onAttach takes the host as the listener and opens the
 * preferences, then onCreateDialog inflates the sheet and calls initView, which fills both lists
 * through initMenu and wires the grid, back and close buttons. Most taps send the host a Bundle
 * whose "from" key is "bottom_dialog_fragment" and whose "action" key names the request, and then
 * dismiss the sheet. A few taps call the current BrowserFragment directly or start a share
 * chooser. The isSecondMenu flag decides how a tapped grid position is read.
 */
package com.fendanex.godzilla.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fendanex.godzilla.MainActivity;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.adapters.BottomDialogAdapter;
import com.fendanex.godzilla.interfaces.OnFragmentInteractionListener;
import com.fendanex.godzilla.models.BottomMenu;
import com.fendanex.godzilla.utils.AppUtils;
import com.fendanex.godzilla.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/*
 *
 * 底部弹出框功能菜单
 *
 */
public class BottomDialogFragment extends BottomSheetDialogFragment {
    /**
     * Empty public constructor so the framework can recreate the fragment.
     */
    public BottomDialogFragment() {
    }

    /**
     * Behavior of the sheet container; set in onCreateDialog and used by onStart and the close
     * button to expand or hide the sheet.
     */
    private BottomSheetBehavior mBehavior;
    private RelativeLayout mBtMenuDown;
    private OnFragmentInteractionListener mListener;
    private Context mCtx;
    private SharedPreferences sp;
    private GridView menuGrid;
    /**
     * Both lists are created empty in initView and filled once by initMenu; the adapter is pointed
     * at one or the other rather than rebuilt.
     */
    private List<BottomMenu> menus;
    private List<BottomMenu> secondMenus;
    private BottomDialogAdapter bottomMenuAdapter;
    private ImageView imgBack;
    /**
     * One animator set shared by both menu pages: it is filled in initView and restarted each time
     * the grid switches page.
     */
    private AnimatorSet mAnimatorSet;

    //判断当前状态是否为游戏中，如为游戏状态，全屏功能变为不可用
    private boolean isGame = false;

    //判断当前弹窗是否为二级菜单，二级菜单页面功能不太一样
    private boolean isSecondMenu = false;

    //初始化主菜单，second负责二级菜单
    public void initMenu() {
        // Icons and titles are parallel arrays: index i of each forms the i-th grid item, and that
        // same index is the position the click switch in initView handles, so reordering one array
        // means reordering the other and the cases.
        int[] icons = new int[]{
                R.drawable.ic_bt_bookmark,
                R.drawable.ic_bt_history,
                R.drawable.ic_bt_download,
                R.drawable.ic_bt_settings,
                R.drawable.ic_bt_night_btn,
                R.drawable.ic_bt_incognito,
                R.drawable.ic_desktop,
                R.drawable.ic_full_screen,
                R.drawable.ic_toolbox,
                R.drawable.ic_bt_quit
        };
        String[] titles = new String[]{
                getString(R.string.add_to),
                getString(R.string.bm_history),
                getString(R.string.download),
                getString(R.string.settings),
                getString(R.string.night),
                getString(R.string.incognito),
                getString(R.string.desktop),
                getString(R.string.fullscreen),
                getString(R.string.toolbox),
                getString(R.string.quit)
        };


        // The host must be MainActivity, or this cast throws; it is used below to ask whether the
        // current tab shows the home page.
        MainActivity activity = ((MainActivity) mCtx);

        //设置主菜单
        for (int i = 0; i < icons.length; i++) {
            //定义图标
            int iconId = icons[i];
            //为无痕模式自定义图标
            if (sp.getBoolean(getString(R.string.pref_key_incognito_mode), false) && i == 5) {
                iconId = R.drawable.ic_bt_incognito_on;
            }

            if (Utils.isNightMode(mCtx) && i == 4) {
                iconId = R.drawable.ic_bt_night_btn_on;
            }
            if (i == 6 && sp.getBoolean(getString(R.string.pref_key_desktop), false)) {
                iconId = R.drawable.ic_desktop_on;
            }
            // The icon shows state only when the menu is built, and initMenu runs once per dialog;
            // for example, with incognito on, item 5 is built with ic_bt_incognito_on, and with
            // night mode on, item 4 uses ic_bt_night_btn_on.
            BottomMenu menu = new BottomMenu(titles[i], iconId);
            menus.add(menu);

        }


        //初始化第二排功能
        int[] secondIcons = new int[]{
                R.drawable.ic_bt_share,
                R.drawable.ic_save_webpage,
                R.drawable.ic_find_in_page,
                R.drawable.ic_scan,
                R.drawable.ic_inspect,
                R.drawable.ic_translation,
                R.drawable.document,
                R.drawable.t_shirt
        };
        String[] secondTitles = new String[]{
                getString(R.string.share),
                getString(R.string.save_webpage),
                getString(R.string.find_in_page),
                getString(R.string.scanner),
                getString(R.string.inspect_element),
                getString(R.string.translation),
                getString(R.string.reader_mode),
                getString(R.string.background)
        };
        // Building the menu needs a current tab, because getIsHome is called on the result
        // directly.
        BrowserFragment fragment = activity.getCurrentBrowserFragment();
        boolean isHome = fragment.getIsHome();

        for (int i = 0; i < secondIcons.length; i++) {
            int iconId = secondIcons[i];
            // On the home page only the icons of save page (1) and find in page (2) change to
            // their disabled versions; their titles and their click handling stay the same.
            if (i == 1 && isHome) {
                iconId = R.drawable.ic_save_webpage_disabled;
            }
            if (i == 2 && isHome) {
                iconId = R.drawable.ic_find_in_page_disabled;
            }
            BottomMenu menu = new BottomMenu(secondTitles[i], iconId);
            secondMenus.add(menu);
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's BottomSheetDialog style before onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialog);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCtx = context;
        // The host must implement OnFragmentInteractionListener, otherwise attaching fails with a
        // RuntimeException; the preferences are opened only in that branch, from the file named by
        // pref_file_name, and initMenu reads the incognito and desktop flags from them.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            sp = context.getSharedPreferences(getString(R.string.pref_file_name), Activity.MODE_PRIVATE);
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both host references are dropped on detach and set again by the next onAttach.
        mListener = null;
        mCtx = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The layout is inflated with no parent and then handed to the dialog, whose sheet
        // container becomes its parent.
        View view = View.inflate(getContext(), R.layout.dialog_bottom_sheet, null);
        mAnimatorSet = new AnimatorSet();
        //进行夜间模式切换操作
        if (Utils.isNightMode(mCtx)) {
            view.findViewById(R.id.bottom_dialog_container).setBackgroundResource(R.drawable.shape_corner_bt_dialog_night);
        } else {
            view.findViewById(R.id.bottom_dialog_container).setBackgroundResource(R.drawable.shape_corner_bt_dialog);
        }


        dialog.setContentView(view);
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // The behavior can only be looked up after setContentView, because it belongs to the
        // container that setContentView puts the view in; that same parent was made transparent
        // just above so only the rounded background drawable shows.
        mBehavior = BottomSheetBehavior.from(((View) view.getParent()));
        // imgBack must be found before initView, which attaches its click listener.
        imgBack = view.findViewById(R.id.bt_menu_back);
        initView(view);
        return dialog;
    }

    //初始化视图
    public void initView(View view) {
        //返回按钮
        imgBack.setOnClickListener(v -> {
            initViewOnClick(v);
        });
        // The lists are created here, right before initMenu fills them, so every new dialog starts
        // from empty lists.
        menuGrid = view.findViewById(R.id.bt_menu_grid);
        menus = new ArrayList<>();
        secondMenus = new ArrayList<>();
        initMenu();
        // Keyframes are spread evenly over the animation: the grid holds at 0, rises 60 pixels,
        // returns, rises 30, returns and holds again, a small double bounce; the back button on
        // the next line follows the same shape at half the height (30 and 15).
        ObjectAnimator animator = ObjectAnimator.ofFloat(menuGrid, "translationY", 0.0f, 0.0f, -60.0f, 0.0f, -30.0f, 0.0f, 0.0f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(imgBack, "translationY", 0.0f, 0.0f, -30.0f, 0.0f, -15.0f, 0.0f, 0.0f);
        // Both animators share one set so they always start together.
        mAnimatorSet.playTogether(animator, animator2);


        // The adapter starts with the main list; page switches call setMenus on it instead of
        // creating a new adapter.
        bottomMenuAdapter = new BottomDialogAdapter(menus, mCtx);
        menuGrid.setAdapter(bottomMenuAdapter);
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();


                // position is the index in whichever list the adapter currently shows, so
                // isSecondMenu chooses the table of actions: position 1 means history on the main
                // page but save page on the second.
                if (!isSecondMenu) {
                    switch (position) {
                        case 0:
                            //添加收藏夹
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "add_bookmark");
                            mListener.onFragmentInteraction(bundle);

                            dismiss();
                            break;
                        case 1:
                            //显示历史记录
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "show_bookmark");
                            mListener.onFragmentInteraction(bundle);
                            dismiss();
                            break;
                        case 2:
                            //显示下载界面
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "show_download_fragment");
                            mListener.onFragmentInteraction(bundle);
                            dismiss();
                            break;
                        // Unlike the other cases, the sheet is dismissed before the settings
                        // request is sent to the host.
                        case 3:
                            //显示设置页面
                            dismiss();
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "show_settings_fragment");
                            mListener.onFragmentInteraction(bundle);
                            break;
                        case 4:
                            //夜间模式
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "switch_night_mode");
                            mListener.onFragmentInteraction(bundle);
                            dismiss();

                            break;
                        case 5:
                            //无痕
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "switch_incognito_mode");
                            mListener.onFragmentInteraction(bundle);

                            dismiss();
                            break;
                        case 6:
                            //切换桌面模式
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "switch_desktop_mode");
                            mListener.onFragmentInteraction(bundle);

                            dismiss();
                            break;

                        // When isGame is true no request is sent, but the sheet still closes.
                        case 7:
                            //進入全屏模式
                            if (!isGame) {
                                bundle.putString("from", "bottom_dialog_fragment");
                                bundle.putString("action", "open_full_mode");
                                mListener.onFragmentInteraction(bundle);

                            }
                            dismiss();
                            break;
                        // The toolbox item keeps the sheet open: the adapter shows the second
                        // list, the grid grows to 225dp to fit it, the back button appears and the
                        // bounce animation plays.
                        case 8:
                            //显示二级菜单页面和功能
                            bottomMenuAdapter.setMenus(secondMenus);
                            isSecondMenu = true;

                            //修改菜单高度，适应全部菜单大小
                            ViewGroup.LayoutParams layoutParams = menuGrid.getLayoutParams();

                            // convertDpToPixels turns the dp height into pixels for this screen;
                            // initViewOnClick sets it back to 150dp.
                            layoutParams.height = Utils.convertDpToPixels(225, mCtx);
                            menuGrid.setLayoutParams(layoutParams);

                            //显示返回按钮
                            imgBack.setVisibility(View.VISIBLE);

                            //执行动画
                            mAnimatorSet.start();
                            break;
                        case 9:
                            //退出应用
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "exit_app");
                            mListener.onFragmentInteraction(bundle);
                            dismiss();
                            break;
                        default:
                            break;
                    }

                } else {

                    // Share: when there is a current tab with a non-empty URL, that URL is offered
                    // through a chooser titled "Share url"; otherwise, for example on a tab whose
                    // URL is empty, the share_text string plus a store link built from this app's
                    // package name is shared instead.
                    if (position == 0) {
                        //页面分享
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        MainActivity activity = (MainActivity) mCtx;
                        if (activity != null) {
                            BrowserFragment browserFragment = activity.getCurrentBrowserFragment();
                            Intent sender;
                            if (browserFragment != null && !browserFragment.getUrl().equals("")) {
                                String url = browserFragment.getUrl();
                                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                                sender = Intent.createChooser(shareIntent, "Share url");
                            } else {
                                String content = activity.getResources().getString(R.string.share_text) +
                                        " https://play.google.com/store/apps/details?id=" + AppUtils.getPackageName(activity);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                                sender = Intent.createChooser(shareIntent, "Share browser");
                            }
                            // The chooser is started from the fragment before the dismiss below
                            // closes the sheet.
                            startActivity(sender);
                        }
                        dismiss();
                    } else if (position == 1) {
                        //下载页面
                        bundle.putString("from", "bottom_dialog_fragment");
                        bundle.putString("action", "download_page");
                        mListener.onFragmentInteraction(bundle);
                        dismiss();

                    } else if (position == 2) {
                        //在页面搜索
                        bundle.putString("from", "bottom_dialog_fragment");
                        bundle.putString("action", "find_on_page");
                        mListener.onFragmentInteraction(bundle);
                        dismiss();

                    } else if (position == 3) {
                        //扫描
                        bundle.putString("from", "bottom_dialog_fragment");
                        bundle.putString("action", "scan");
                        mListener.onFragmentInteraction(bundle);
                        dismiss();

                    } else if (position == 4) {
                        //页面元素审查
                        MainActivity activity = (MainActivity) mCtx;
                        if (activity != null) {
                            BrowserFragment browserFragment = activity.getCurrentBrowserFragment();
                            if (browserFragment != null)
                                browserFragment.inspectElement();
                        }
                        dismiss();

                    } else if (position == 5) {
                        //页面翻译
                        MainActivity activity = (MainActivity) mCtx;
                        if (activity != null) {
                            BrowserFragment browserFragment = activity.getCurrentBrowserFragment();
                            if (browserFragment != null)
                                browserFragment.translate();
                        }
                        dismiss();

                    } else if (position == 6) {
                        //阅读模式
                        bundle.putString("from", "bottom_dialog_fragment");
                        bundle.putString("action", "reader_mode_fragment");
                        mListener.onFragmentInteraction(bundle);
                        dismiss();

                    } else if (position == 7) {
                        //网页背景
                        MainActivity activity = (MainActivity) mCtx;
                        if (activity != null) {
                            activity.getCurrentBrowserFragment().openThemeSheet();
                        }

                        dismiss();
                    }


                }
            }
        });


        mBtMenuDown = view.findViewById(R.id.bt_menu_down);
        // Hiding through the behavior lets the sheet slide away; BottomSheetDialog cancels itself
        // once its sheet reaches the hidden state, so no dismiss call is made here.
        mBtMenuDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                //弹窗点击关闭
            }
        });


    }


    //初始化返回菜单
    public void initViewOnClick(View view) {
        //返回一级菜单，取消二级菜单状态
        bottomMenuAdapter.setMenus(menus);
        isSecondMenu = false;
        // The main page grid is 150dp tall, against 225dp for the second page; isSecondMenu was
        // cleared above, so the next tap is read as a main-menu position.
        ViewGroup.LayoutParams layoutParams = menuGrid.getLayoutParams();
        layoutParams.height = Utils.convertDpToPixels(150, mCtx);
        menuGrid.setLayoutParams(layoutParams);
        //隐藏返回按钮
        imgBack.setVisibility(View.GONE);
        //执行动画
        mAnimatorSet.start();
    }


    @Override
    public void onStart() {
        super.onStart();
        // The sheet is expanded on start so the whole grid shows at once instead of stopping at a
        // peek height; mBehavior was set in onCreateDialog, which runs before onStart.
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }



}
