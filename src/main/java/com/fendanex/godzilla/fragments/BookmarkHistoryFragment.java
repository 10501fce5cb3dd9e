/*
 * Hosts two tab pages in a ViewPager, a HistoryFragment for history and a BookmarkFragment for
 * bookmarks, under a toolbar with a back button and a title. The pages reach this fragment through
 * the activity's fragment manager and call changeStatus when they enter edit mode and
 * clickBookmark when a row is tapped. While edit mode is on, the back button and the system back
 * key call closeChoose on both pages. Otherwise they report a close_bookmark action to the
 * activity through OnFragmentInteractionListener. Between onStart and onStop the fragment is
 * subscribed to EventBus, where each CheckItemMessage updates the title with the number of
 * selected rows.
 */
package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.interfaces.OnFragmentInteractionListener;
import com.fendanex.godzilla.models.CheckItemMessage;
import com.fendanex.godzilla.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookmarkHistoryFragment extends SupportFragment {
    /**
     * The host activity, which receives each close request and each chosen URL as a Bundle with
     * from and action keys.
     */
    private OnFragmentInteractionListener mListener;
    private Context mCtx;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<String> tabIndicators;
    private List<Fragment> tabFragments;
    private BookmarkPagerAdapter pagerAdapter;
    private BookmarkFragment bookmarkFragment;
    private HistoryFragment historyFragment;
    private TextView toolbarTitle;
    private ImageView imgBack;
    private LinearLayout topBarLayout;
    /**
     * true while a page is in edit mode; it decides whether back leaves edit mode or closes the
     * screen.
     */
    private boolean editing = false;
    private RelativeLayout rlBack;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static BookmarkHistoryFragment newInstance() {
        BookmarkHistoryFragment fragment = new BookmarkHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCtx = context;
        // The activity must implement the listener; any other host fails here, at attach time,
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
        mListener = null;
        // Drops the page references so they are not kept past the attachment; the pager builds new
        // ones in the next onViewCreated.
        bookmarkFragment = null;
        historyFragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("bookmark", "bookmarkhistory paused");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("bookmark", "bookmarkhistory destroy");

        // tabFragments is first created in onViewCreated through initContent.
        tabFragments.clear();
        historyFragment = null;
        bookmarkFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("bookmark", "bookmarkhistory resume");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("bookmark", "setUserVisibleHint" + this.toString() + ";   isVisibleToUser:" + isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("bookmark", "hidden=" + hidden);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only while started, so title updates arrive only while the screen can be
        // seen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.fragment_bookmark_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.bookmark_tab);
        viewPager = view.findViewById(R.id.bookmark_viewpager);
        toolbarTitle = view.findViewById(R.id.common_toolbar_title);
        imgBack = view.findViewById(R.id.common_img_back);
        // initContent must set the pager's adapter before initTab links the tabs to the pager, as
        // the tab titles are read from that adapter.
        initContent();
        initTab();
        rlBack = view.findViewById(R.id.common_topbar_back);
        rlBack.setOnClickListener(v -> {
            // In edit mode the back button leaves edit mode and keeps the screen open.
            if (editing) {
                closeChoose();
            } else {
                Bundle result = new Bundle();
                result.putString("from", "bookmark_history_fragment");
                result.putString("action", "close_bookmark");
                mListener.onFragmentInteraction(result);
            }
        });
        imgBack.setImageResource(R.drawable.ic_left_arrow);
        // The night mode tint is set here and again in changeStatus when the arrow comes back.
        if (Utils.isNightMode(mCtx)) {
            imgBack.setColorFilter(mCtx.getResources().getColor(R.color.white));
        }
    }

    /**
     * Records edit mode. true swaps the back icon for a close icon; false puts the back arrow
     * back and clears the selection count from the title.
     */
    public void changeStatus(boolean value) {
        this.editing = value;
        if (value) {
            imgBack.setImageResource(R.drawable.close);
        } else {
            imgBack.setImageResource(R.drawable.ic_left_arrow);
            toolbarTitle.setText("");
            if (Utils.isNightMode(mCtx)) {
                imgBack.setColorFilter(mCtx.getResources().getColor(R.color.white));
            }
        }
    }

    //点击项
    public void clickBookmark(String url) {
        // Uses the same close action as the back button, with the chosen URL added, so the
        // activity can close this screen and load the page.
        Bundle result = new Bundle();
        result.putString("from", "bookmark_history_fragment");
        result.putString("action", "close_bookmark");
        result.putString("url", url);
        mListener.onFragmentInteraction(result);
    }

    private void initTab() {
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        if (Utils.isNightMode(mCtx)) {
            tabLayout.setTabTextColors(ContextCompat.getColor(mCtx, R.color.tab_unactive),
                    ContextCompat.getColor(mCtx, R.color.white));
        } else {
            tabLayout.setTabTextColors(ContextCompat.getColor(mCtx, R.color.tab_unactive),
                    ContextCompat.getColor(mCtx, R.color.black));
        }
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(mCtx, R.color.white));
        ViewCompat.setElevation(tabLayout, 10);
        // Creates one tab for each pager page, with the titles given by getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void initContent() {
        Log.i("bookmark", "init content");
        tabIndicators = new ArrayList<>();
        tabIndicators.add(mCtx.getString(R.string.history));
        tabIndicators.add(mCtx.getString(R.string.bookmark));
        tabFragments = new ArrayList<>();
        // The order must match tabIndicators: index 0 is history and index 1 is bookmarks.
        historyFragment = HistoryFragment.newInstance("history");
        tabFragments.add(historyFragment);

        bookmarkFragment = BookmarkFragment.newInstance("bookmark");
        tabFragments.add(bookmarkFragment);
        // The pages live in this fragment's child manager, so they go with this screen.
        pagerAdapter = new BookmarkPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With getItemPosition returning POSITION_NONE, this makes the pager rebuild its pages
        // from getItem.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Serves pages from tabFragments and titles from tabIndicators, so both lists need the same
     * length and order.
     */
    public class BookmarkPagerAdapter extends FragmentStatePagerAdapter {

        public BookmarkPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments.get(position);//position代表点击的是第几个tab
        }

        @Override
        public int getCount() {
            return tabIndicators.size();//tab的数量
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabIndicators.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes each notifyDataSetChanged drop and re-add the
            // pages instead of keeping the old ones.
            return POSITION_NONE;
        }
    }

    public void closeChoose() {
        // Both pages are reset, whichever one started edit mode, and then the toolbar returns to
        // its normal state.
        historyFragment.closeChoose();
        bookmarkFragment.closeChoose();
        changeStatus(false);
    }

    @Override
    public boolean onBackPressedSupport() {
        // Same choice as the toolbar back button: leave edit mode first, then close the screen.
        if (editing) {
            closeChoose();
        } else {
            Bundle result = new Bundle();
            result.putString("from", "bookmark_history_fragment");
            result.putString("action", "close_bookmark");
            mListener.onFragmentInteraction(result);
        }
        // Returns true in both branches, so the press counts as handled by this fragment.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckItemMessage message) {
        // The title view is bound in onViewCreated; until then a message is ignored.
        if (toolbarTitle == null) {
            return;
        }
        // A positive count shows it in the title; zero shows the none-selected text.
        if (message.getNumber() > 0) {
            toolbarTitle.setText(getString(R.string.selected_num, message.getNumber()));
        } else {
            toolbarTitle.setText(getString(R.string.selected_none));
        }
    }


}
