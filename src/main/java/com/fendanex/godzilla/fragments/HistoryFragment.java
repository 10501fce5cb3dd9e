/*
 * Lists rows of the History table in a RecyclerView, either grouped under per-day title rows
 * ("history" type) or as one flat newest-first list. initData loads rows into historyList and
 * binds a fresh HistoryAdapter. Its click listeners pass a tapped URL to the screen tagged
 * "history_bookmark", and a long click switches into a multi-select edit mode. The round delete
 * button asks for confirmation and then removes either every History row or only the checked ones,
 * pruning day titles that are left empty. The empty view and delete button follow whether
 * historyList has any entries, and the list is reloaded whenever the fragment is shown again.
 */
package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendanex.godzilla.R;
import com.fendanex.godzilla.adapters.HistoryAdapter;
import com.fendanex.godzilla.controllers.HistoryController;
import com.fendanex.godzilla.models.CheckItemMessage;
import com.fendanex.godzilla.models.History;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class HistoryFragment extends Fragment {

    private static final String ARG_TYPE = "type";     //bookmark or history
    private RecyclerView historyRView;
    private String type;
    private HistoryAdapter historyAdapter;
    private HistoryController historyController;
    private Context mCtx;
    private List<History> historyList;

    private LinearLayout btnDelete;
    /**
     * True means the delete button wipes the whole table; a long click sets it to false (selection
     * mode), and closeChoose sets it back.
     */
    private boolean deleteAll = true;
    private RelativeLayout noItemLayout;

    private boolean viewCreated = false;

    public HistoryFragment() {
        // Required empty public constructor
    }

    /**
     * The type string is kept in the arguments so it survives recreation; initList treats
     * "history" as grouped, and any other non-null value as a flat list.
     */
    public static HistoryFragment newInstance(String type) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            type = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("bookmark", "create view");
        return inflater.inflate(R.layout.fragment_bookmark, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        btnDelete = view.findViewById(R.id.circleBtn);
        historyRView = view.findViewById(R.id.bookmark_list);
        historyRView.setLayoutManager(new LinearLayoutManager(mCtx));
        // A fresh list is needed before initData because, in grouped mode, initList appends to
        // historyList instead of replacing it.
        historyList = new ArrayList<>();
        initData();
        TextView txtEmpty = view.findViewById(R.id.empty_txt);
        txtEmpty.setText(R.string.no_browsing_history);

        noItemLayout = view.findViewById(R.id.no_item_layout);
        // Must run after noItemLayout and btnDelete are found, since it toggles both of them.
        showListOrEmptyView();

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mCtx)
                        .setTitle(getString(R.string.delete_confirm_title))
                        .setMessage(getString(R.string.delete_confirm_msg))
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // In delete-all mode the table is emptied and the list cleared in
                                // one step, with no per-row checks.
                                if(deleteAll){
                                    //delete all
                                    LitePal.deleteAll(History.class);
                                    historyList.clear();
                                }else{
                                    //delete the selected ones
                                    for(int j=historyList.size()-1;j>=0;j--){
                                        History history = historyList.get(j);
                                        if(history.isChecked()){
                                            LitePal.delete(History.class, history.getId());
                                            historyList.remove(history);
                                        }
                                    }

                                    //重置checked
                                    for(int j=historyList.size()-1;j>=0;j--){
                                        History history = historyList.get(j);
                                        history.setChecked(false);
                                        // A title row is dropped when it is last or is followed by
                                        // another title, so it has no entries left; e.g. [T1, a,
                                        // T2, b] with b deleted becomes [T1, a, T2], and T2, now
                                        // last, is removed to give [T1, a].
                                        if(j == historyList.size() - 1){
                                            if(history.isItemTitle()){
                                                historyList.remove(history);
                                            }
                                        }else{
                                            if(history.isItemTitle()){
                                                if(historyList.size() == 1 || historyList.get(j+1).isItemTitle())
                                                    historyList.remove(history);
                                            }
                                        }
                                    }
                                }
                                // Both delete paths leave edit mode and redraw the list, since
                                // rows were removed or their checks were reset.
                                historyAdapter.setEditing(false);
                                historyAdapter.notifyDataSetChanged();
                                // The screen's toolbar and the next delete leave edit mode too.
                                BookmarkHistoryFragment screen = (BookmarkHistoryFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("history_bookmark");
                                if (screen != null) screen.closeChoose();
                                // Only the empty case is handled here; a non-empty list keeps the
                                // button visible as before.
                                if(historyList.size() == 0){
                                    noItemLayout.setVisibility(View.VISIBLE);
                                    btnDelete.setVisibility(View.GONE);
                                }

                            }
                        })
                        .show();

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("bookmark", "on start");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("bookmark", "on resume");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("bookmark", "on stop");
    }

    /**
     * Called by the host screen to leave selection mode: the checkboxes are hidden and the next
     * delete removes everything again.
     */
    public void closeChoose() {
        this.historyAdapter.setEditing(false);
        this.historyAdapter.notifyDataSetChanged();
        this.deleteAll = true;
    }

    //读取数据库，更新数据源
    public void refreshData(){
        // initData binds a new adapter to this new list, so the adapter that held the old list is
        // replaced rather than updated.
        historyList.clear();
        historyList = new ArrayList<>();
        initData();
    }

    /**
     * Shows the empty view, or the delete button when there is history.
     */
    private void showListOrEmptyView() {
        if(historyList.size() == 0){
            noItemLayout.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.GONE);
        }else{
            noItemLayout.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a null type, nothing is loaded and historyList stays as it was.
     */
    public void initList(){
        if(type != null) {
            // Rows are sorted newest first, so all rows of one day are next to each other, and one
            // title per day is enough.
            List<History> rows = LitePal.order("createdat desc").find(History.class);
            //按天划分显示浏览记录
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if(type.equals("history")){
                String  currentDay = "";  //点击的时间

                // A title row is inserted whenever a row's day string differs from the previous
                // one; e.g. two rows from day A and one from day B give [title A, a1, a2, title B,
                // b1]. The title's text is that day string.
                for(History h : rows){
                    if(h.getCreatedAt() != null) {
                        if(!sdf.format(h.getCreatedAt()).equals(currentDay)) {
                            History historyTitle = new History();
                            historyTitle.setCreatedAt(h.getCreatedAt());
                            historyTitle.setItemTitle(true);
                            currentDay = sdf.format(h.getCreatedAt());
                            historyTitle.setTitle(currentDay);
                            historyList.add(historyTitle);
                        }
                    }
                    // Rows with no creation time are still listed, but they start no title and do
                    // not change currentDay.
                    historyList.add(h);
                }

            }else {
                Log.i("bookmark", "bookmark s=" + rows.size());
                // In flat mode the query result itself becomes the backing list, replacing the
                // list made in onViewCreated or refreshData.
                historyList = rows;
            }
        }
    }

    public void initData(){
        initList();
        for(History h:historyList){
            Log.d("history", "url=" + h.getUrl());
        }

        if(historyList != null) {
            // A new adapter is built on each load; only the flat mode gets setEditable(true).
            historyAdapter = new HistoryAdapter(historyList, mCtx);
            if (type.equals("history")) {
                historyAdapter.setEditable(false);
            } else {
                historyAdapter.setEditable(true);
            }
            historyRView.setAdapter(historyAdapter);
            historyAdapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, HistoryAdapter.ViewName name, int pos) {
                    // Guards against a position that is outside the current list, e.g. one left
                    // over from before a reload.
                    if (pos < 0 || pos >= historyList.size()) {
                        return;
                    }
                    History history = historyList.get(pos);
                    // Taps open a page only outside edit mode and only on real entries; day title
                    // rows do nothing when tapped.
                    if (!historyAdapter.isEditing()) {
                        if (!history.isItemTitle()) {
                            BookmarkHistoryFragment bFragment = (BookmarkHistoryFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("history_bookmark");
                            Log.i("bookmark", "" + (bFragment != null ? bFragment.getClass() : null));
                            if (bFragment != null)
                                bFragment.clickBookmark(history.getUrl());
                        }
                    }
                }
            });

            historyAdapter.setOnItemLongClickListener(new HistoryAdapter.OnItemLongClickListener() {
                @Override
                public void onClick(int pos) {
                    if (pos < 0 || pos >= historyList.size()) {
                        return;
                    }

                    // A long click enters selection mode only once: the selected count is reset to
                    // 0 through EventBus, the adapter shows its checkboxes, the host screen
                    // changes its toolbar, and the delete button switches to removing the checked
                    // rows.
                    if (!historyAdapter.isEditing()) {
                        //update total selected item count
                        EventBus.getDefault().post(new CheckItemMessage(0));
                        //set edit status
                        historyAdapter.setEditing(true);
                        historyAdapter.notifyDataSetChanged();
                        BookmarkHistoryFragment bFragment = (BookmarkHistoryFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("history_bookmark");
                        if (bFragment != null)
                            bFragment.changeStatus(true);
                        deleteAll = false;
                    }
                }
            });
        }
    }

    /**
     * Redraws the list from historyList without reloading it from the database.
     */
    public void update(){
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("bookmark", "hidden changed");
        // Show and hide do not recreate the view, so data is reloaded here when the fragment
        // becomes visible, and the empty view and delete button follow it.
        if(!hidden) {
            refreshData();
            showListOrEmptyView();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("bookmark", "hidden changed2 visible=" + isVisibleToUser);
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }
}
