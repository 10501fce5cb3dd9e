/*
 * Shows the open browser tabs as a two-column grid of cards and lets the user switch, add, close
 * or clear them. The card list is rebuilt from MainActivity's list of browser fragments, so card i
 * stands for browser fragment i, and both close paths remove browser fragment i for card i.
 * Adding, clearing, switching and leaving this screen are sent to the host as a Bundle with "from"
 * and "action" keys. Closing one tab is done here: its stored Tab row is deleted, the current
 * index is moved and saved in shared preferences, and the adapter's highlight is updated. Every
 * handler casts the context stored in onAttach to MainActivity, so the fragment must be attached
 * to that activity.
 */
package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemSwipeListener;
import com.fendanex.godzilla.MainActivity;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.adapters.TabAdapter;
import com.fendanex.godzilla.interfaces.OnFragmentInteractionListener;
import com.fendanex.godzilla.models.Tab;
import com.fendanex.godzilla.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.litepal.LitePal;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TabManageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TabManageFragment extends SupportFragment {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Upper bound on open tabs: with 10 browser fragments open, the add button refuses an eleventh
     * and shows a toast instead.
     */
    private int TAB_LIMIT = 10;

    /**
     * Host context, set in onAttach and cleared in onDetach; the handlers cast it to MainActivity,
     * so they depend on the fragment being attached.
     */
    private Context mCtx;

    /**
     * One card model per browser fragment, in the same order; refreshTabData clears and refills
     * this same list rather than replacing it.
     */
    private List<Tab> mTabList = new ArrayList<>();

    private RecyclerView tabRecyclerView;
    private ImageView imgTabBack, imgTabAdd, imgTabTrash;
    private LinearLayout linBack;
    private TabAdapter tabAdapter;

    public TabManageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TabManageFragment.
     */
    public static TabManageFragment newInstance(String param1, String param2) {
        TabManageFragment fragment = new TabManageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Strings passed as arguments are kept by the framework when the fragment is re-created,
        // unlike values set directly on fields.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the no-argument constructor has no arguments, so both fields stay
        // null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_manage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imgTabBack = view.findViewById(R.id.tabs_back);
        // The back icon takes the same path as the system back button, through
        // closeTabManageFragment.
        imgTabBack.setOnClickListener(v -> closeTabManageFragment());

        imgTabAdd = view.findViewById(R.id.tabs_add);
        linBack = view.findViewById(R.id.lin_back);

        imgTabAdd.setOnClickListener(v -> {
            MainActivity mainActivity = (MainActivity) mCtx;
            // The count comes from the activity's browser fragment list, not from mTabList, so it
            // reflects the tabs that really exist.
            if (mainActivity.getBrowserFragmentList().size() >= TAB_LIMIT) {
                Toast.makeText(mainActivity, "tabs limit " + TAB_LIMIT, Toast.LENGTH_SHORT).show();
                return;
            }

            Bundle bundle=new Bundle();
            bundle.putString("from", "tab_manage_fragment");
            bundle.putString("action", "add_browser_fragment");
            // Creating the tab is left to the host; neither list in this fragment changes here.
            mListener.onFragmentInteraction(bundle);
        });

        imgTabTrash = view.findViewById(R.id.tabs_trash);

        // The trash icon asks the host to clear every tab at once.
        imgTabTrash.setOnClickListener(v -> {
            Bundle bundle=new Bundle();
            bundle.putString("from", "tab_manage_fragment");
            bundle.putString("action", "clear_browser_fragment");
            mListener.onFragmentInteraction(bundle);
        });

        // Cards are built before the adapter exists, so on this first call refreshTabData skips
        // its notify.
        refreshTabData();
        tabRecyclerView = view.findViewById(R.id.tab_list);

        // Two vertical columns, giving the grid of tab cards.
        tabRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        tabAdapter = new TabAdapter(mTabList);
        // The card of the tab that is currently shown is highlighted from the activity's index.
        if (mCtx != null) {
            MainActivity mainActivity = (MainActivity) mCtx;
            tabAdapter.setActiveIndex(mainActivity.getCurBrowserIndex());
        }

        // In night mode the header and list get the dark background, and the three icons are
        // tinted white so they stay visible.
        if (Utils.isNightMode(mCtx)) {
            linBack.setBackgroundResource(R.drawable.linear_shadow_night);
            tabRecyclerView.setBackgroundResource(R.drawable.linear_shadow_night);
            imgTabBack.setColorFilter(mCtx.getResources().getColor(R.color.white));
            imgTabAdd.setColorFilter(mCtx.getResources().getColor(R.color.white));
            imgTabTrash.setColorFilter(mCtx.getResources().getColor(R.color.white));
        }

        OnItemSwipeListener onItemSwipeListener = new OnItemSwipeListener() {
            @Override
            public void onItemSwipeStart(RecyclerView.ViewHolder viewHolder, int i) {
            }

            @Override
            public void clearView(RecyclerView.ViewHolder viewHolder, int i) {
            }

            @Override
            public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // Swiping away card i closes browser tab i. With one tab or fewer left, the host
                // is asked to clear all tabs instead of this fragment removing the last one
                // itself.
                MainActivity mainActivity = (MainActivity) mCtx;
                int activeIndex = mainActivity.getCurBrowserIndex();
                if (mainActivity.getBrowserFragmentList().size() <= 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "tab_manage_fragment");
                    bundle.putString("action", "clear_browser_fragment");
                    mListener.onFragmentInteraction(bundle);
                    return;
                }

                BrowserFragment browserFragment = mainActivity.getBrowserFragmentList().get(i);
                // A tab id of 0 or less means there is no stored row, so only a positive id is
                // deleted from the LitePal Tab table.
                if (browserFragment.getTabId() > 0)
                    LitePal.delete(Tab.class, browserFragment.getTabId());

                mainActivity.getBrowserFragmentList().remove(i);

                // If the active tab is swiped, mTabList.size() - 1 becomes active. Otherwise the
                // active index moves back by one only when the swiped tab stood before it; for
                // example, with active 2 and position 0 swiped, the new active index is 1.
                int activeTabIndex;

                // Pick the tab that becomes active after the removal
                if (i == activeIndex)
                    activeTabIndex = mTabList.size() - 1;
                else if (i < activeIndex)
                    activeTabIndex = activeIndex - 1;
                else
                    activeTabIndex = activeIndex;

                // The new index goes to the activity and to shared preferences under the
                // current-tab key, so both hold the same value.
                mainActivity.setCurBrowserIndex(activeTabIndex);

                SharedPreferences preferences = mainActivity.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(getString(R.string.pref_key_current_tab), activeTabIndex);
                editor.apply();

                tabAdapter.setActiveIndex(mainActivity.getCurBrowserIndex());
                // The whole grid is redrawn because the highlight may move to any card.
                tabAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemSwipeMoving(Canvas canvas, RecyclerView.ViewHolder viewHolder, float v, float v1, boolean b) {
            }
        };

        // Swiping cards is switched on and routed to the handler above.
        tabAdapter.getDraggableModule().setSwipeEnabled(true);
        tabAdapter.getDraggableModule().setOnItemSwipeListener(onItemSwipeListener);

        // Registering the close button's id sends taps on it to the child-click listener below
        // rather than to the item click.
        tabAdapter.addChildClickViewIds(R.id.tab_item_remove_Linear);

        tabAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                // The close button follows the same steps as a swipe, but it also drops the card
                // from mTabList and refreshes only the rows that moved.
                if (view.getId() == R.id.tab_item_remove_Linear) {
                    MainActivity mainActivity = (MainActivity) mCtx;
                    int activeIndex = mainActivity.getCurBrowserIndex();
                    if (mainActivity.getBrowserFragmentList().size() <= 1) {
                        Bundle bundle = new Bundle();
                        bundle.putString("from", "tab_manage_fragment");
                        bundle.putString("action", "clear_browser_fragment");
                        mListener.onFragmentInteraction(bundle);
                        return;
                    }

                    BrowserFragment browserFragment = mainActivity.getBrowserFragmentList().get(i);
                    if (browserFragment.getTabId() > 0)
                        LitePal.delete(Tab.class, browserFragment.getTabId());

                    // Both lists drop index i together, so card positions keep matching browser
                    // fragment positions.
                    mainActivity.getBrowserFragmentList().remove(i);

                    mTabList.remove(i);

                    // A tab after the active one leaves the index as it is; for example, with
                    // active 1, closing tab 3 keeps 1. If the active tab itself is closed, the
                    // last card becomes active: with 4 tabs, closing active tab 1 leaves 3, so the
                    // new index is 2.
                    int activeTabIndex = activeIndex;

                    // When a tab before the active one is closed, the active index moves back by
                    // one. For example, with active 2 and tab 0 closed, the new active index is 1.
                    if (i == activeIndex)
                        activeTabIndex = mTabList.size() - 1;
                    else if (i < activeIndex)
                        activeTabIndex = activeIndex - 1;
                    else {
                        // When the closed tab stood after the active one, only rows from i onward
                        // change, so the refresh starts at i and this branch returns early.
                        mainActivity.setCurBrowserIndex(activeTabIndex);

                        SharedPreferences preferences = mainActivity.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt(getString(R.string.pref_key_current_tab), activeTabIndex);
                        editor.apply();

                        tabAdapter.setActiveIndex(mainActivity.getCurBrowserIndex());
                        tabAdapter.notifyItemRemoved(i);
                        tabAdapter.notifyItemRangeChanged(i, tabAdapter.getItemCount());

                        return;
                    }

                    mainActivity.setCurBrowserIndex(activeTabIndex);

                    SharedPreferences preferences = mainActivity.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getString(R.string.pref_key_current_tab), activeTabIndex);
                    editor.apply();

                    tabAdapter.setActiveIndex(mainActivity.getCurBrowserIndex());
                    tabAdapter.notifyItemRemoved(i);
                    // The new active row may stand just before the closed one.
                    tabAdapter.notifyItemRangeChanged(Math.min(i, activeTabIndex), tabAdapter.getItemCount());
                }
            }
        });

        // Tapping a card asks the host to show that browser fragment, passing the card position as
        // "tab_position".
        tabAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                Bundle bundle=new Bundle();
                bundle.putString("from", "tab_manage_fragment");
                bundle.putString("action", "change_show_browser_fragment");
                bundle.putInt("tab_position", position);
                mListener.onFragmentInteraction(bundle);
            }
        });

        // The adapter is attached last, once its data, highlight and listeners are all set.
        tabRecyclerView.setAdapter(tabAdapter);
    }

    /**
     * Used by both the back icon and the system back button; the host performs the actual close.
     */
    public void closeTabManageFragment() {
        Bundle bundle=new Bundle();
        bundle.putString("from", "tab_manage_fragment");
        bundle.putString("action", "close_tab_manage_fragment");
        mListener.onFragmentInteraction(bundle);
    }

    /**
     * Rebuilds the cards from the activity's browser fragments, copying each one's page title, URL
     * and thumbnail in list order.
     */
    private void refreshTabData() {
        MainActivity mainActivity = (MainActivity) mCtx;
        List<BrowserFragment> browserFragmentList = mainActivity.getBrowserFragmentList();
        mTabList.clear();
        Log.i("visible", String.valueOf(browserFragmentList.size()));
        for (int i = 0; i < browserFragmentList.size(); i++) {
            BrowserFragment browserFragment = browserFragmentList.get(i);
            Log.i("visible title", browserFragment.getPageTitle() + " || " + browserFragment.getUrl());
            mTabList.add(new Tab(browserFragment.getPageTitle(), browserFragment.getUrl(), browserFragment.getThumbnail()));
        }

        // The adapter is still null on the first call from onViewCreated.
        if (tabAdapter != null) {
            tabAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            Log.i("visible", "no");
        } else {
            // Tabs may have been added, switched or closed while this screen was hidden, so the
            // highlight and the cards are refreshed from the activity each time it is shown.
            if (mCtx != null) {
                MainActivity mainActivity = (MainActivity) mCtx;
                tabAdapter.setActiveIndex(mainActivity.getCurBrowserIndex());
            }
            refreshTabData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment becomes visible to the user, the cards are rebuilt and redrawn.
        if (isVisibleToUser) {
            refreshTabData();
            tabAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails at once instead of
        // failing at the first button tap.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both references are cleared so the detached fragment holds nothing of the activity.
        mListener = null;
        mCtx = null;
    }

    @Override
    public boolean onBackPressedSupport() {
        // Returning true marks the back press as handled by this fragment, leaving it to the host
        // to close the screen.
        closeTabManageFragment();

        return true;
    }
}
