/*
 * Shows the saved Bookmark rows as a RecyclerView page, either grouped under per-day header rows
 * ("history") or as a flat list, and deletes them through a confirm dialog. initData rebuilds the
 * list and a new BookmarkAdapter, and onHiddenChanged repeats this each time the page is shown
 * again. A long press puts the adapter into edit mode and tells the parent
 * BookmarkHistoryFragment, found by the tag "history_bookmark", to switch its toolbar. The
 * deleteAll flag links the two modes: the delete button wipes the whole table outside edit mode
 * and only checked rows inside it. closeChoose, called by the parent, resets both the adapter and
 * the flag.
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendanex.godzilla.R;
import com.fendanex.godzilla.adapters.BookmarkAdapter;
import com.fendanex.godzilla.models.Bookmark;
import com.fendanex.godzilla.models.CheckItemMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class BookmarkFragment extends Fragment {
    private boolean viewCreated = false;
    private Context mCtx;
    private RecyclerView bookmarkRView;
    /**
     * Rows the adapter shows; in history mode this mixes synthetic header rows with stored
     * bookmarks, and for other types initList replaces it with the query result list itself.
     */
    private List<Bookmark> bookmarkList;
    private BookmarkAdapter bookmarkAdapter;
    private ImageView imgDelete;
    private LinearLayout circleBtn;
    private RelativeLayout noItemLayout;
    /**
     * true outside edit mode, so the delete button removes every stored bookmark; the long press
     * sets it false so only checked rows go, and closeChoose sets it back to true.
     */
    private boolean deleteAll=true;
    private String type;


    /**
     * The type is kept in the arguments Bundle so onCreate can read it back; any value other than
     * "history" gives the flat bookmark list.
     */
    public static BookmarkFragment newInstance(String type) {
        BookmarkFragment fragment = new BookmarkFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getString("type");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        Log.i("bookmark", "create view");
        return inflater.inflate(R.layout.fragment_bookmark, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewCreated = true;
        bookmarkRView = view.findViewById(R.id.bookmark_list);
        // mCtx is set in onAttach, which runs before this callback.
        bookmarkRView.setLayoutManager(new LinearLayoutManager(mCtx));
        bookmarkList = new ArrayList<>();
        // Must run after the RecyclerView is bound, because initData attaches the new adapter to
        // it.
        initData();
        TextView txtEmpty = view.findViewById(R.id.empty_txt);
        txtEmpty.setText(R.string.no_bookmark);
        imgDelete = view.findViewById(R.id.delete_bookmark);
        circleBtn = view.findViewById(R.id.circleBtn);
        noItemLayout=view.findViewById(R.id.no_item_layout);

        showListOrEmptyView();
        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mCtx).setTitle(getString(R.string.delete_confirm_title))
                        .setMessage(getString(R.string.delete_confirm_msg)).setNegativeButton(getString(R.string.cancel),
                        (dialog, which) -> {
                        }).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    // Outside edit mode nothing is checked, so the whole table is cleared instead
                    // of walking the list.
                    if (deleteAll) {
                        LitePal.deleteAll(Bookmark.class);
                        bookmarkList.clear();
                    } else {
                        //从db中清除
                        for (int i = bookmarkList.size() - 1; i >= 0; i--) {
                            // Walks from the end so that removing a row does not shift the indexes
                            // still to be visited.
                            Bookmark item = bookmarkList.get(i);
                            if (item.isChecked()) {
                                LitePal.delete(Bookmark.class, item.getId());
                                bookmarkList.remove(item);
                            }
                        }
                        //清除title
                        for (int i = bookmarkList.size() - 1; i >= 0; i--) {
                            // This second pass clears every check mark and removes header rows
                            // left with no bookmarks under them, that is, a header at the end or a
                            // header followed by another header; e.g. [T1, A checked, T2, B]
                            // becomes [T1, T2, B] after the first pass and [T2, B] after this one.
                            Bookmark item = bookmarkList.get(i);
                            item.setChecked(false);
                            if (i == bookmarkList.size() - 1) {
                                if (item.isItemTitle()) {
                                    bookmarkList.remove(item);
                                }
                            } else {
                                if (item.isItemTitle() && bookmarkList.get(i + 1).isItemTitle()) {
                                    bookmarkList.remove(item);
                                }
                            }
                        }
                    }
                    // The rows were changed in place, so the existing adapter only needs a full
                    // redraw.
                    bookmarkAdapter.setEditing(false);
                    bookmarkAdapter.notifyDataSetChanged();
                    // The screen's toolbar and the next delete leave edit mode too.
                    BookmarkHistoryFragment screen = (BookmarkHistoryFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("history_bookmark");
                    if (screen != null) screen.closeChoose();
                    // Only the empty case is handled here; a list that still has rows keeps its
                    // buttons visible.
                    if (bookmarkList.size() == 0) {
                        noItemLayout.setVisibility(View.VISIBLE);
                        imgDelete.setVisibility(View.GONE);
                        circleBtn.setVisibility(View.GONE);
                    }
                }).show();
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
     * Called by the parent screen when it leaves edit mode, so the next delete again clears all
     * bookmarks.
     */
    public void closeChoose() {
        bookmarkAdapter.setEditing(false);
        bookmarkAdapter.notifyDataSetChanged();
        deleteAll = true;
    }

    /**
     * Reloads the rows from the database into a new list, with a new adapter that shows it.
     */
    public void refreshData() {
        // The old list is emptied before being replaced, so the previous adapter, which still
        // holds it, has no rows left.
        bookmarkList.clear();
        bookmarkList = new ArrayList<>();
        initData();
    }

    /**
     * Shows the empty view, or the delete buttons when there are bookmarks.
     */
    private void showListOrEmptyView() {
        if (bookmarkList.size() == 0) {
            noItemLayout.setVisibility(View.VISIBLE);
            imgDelete.setVisibility(View.GONE);
            circleBtn.setVisibility(View.GONE);
        } else {
            noItemLayout.setVisibility(View.GONE);
            imgDelete.setVisibility(View.VISIBLE);
            circleBtn.setVisibility(View.VISIBLE);
        }
    }

    public void initList(){
        if (type != null) {
            // Newest first, so all rows from one day are next to each other, and a single pass can
            // insert a header row where the formatted day changes.
            List<Bookmark> bookmarks = LitePal.order("createdat desc").find(Bookmark.class);
            if (type.equals("history")) {
                String lastDate = "";
                for (Bookmark item : bookmarks) {
                    // Compares each row's day, formatted yyyy-MM-dd in the default time zone, with
                    // the last header's day; e.g. two rows from one day and one from the next give
                    // [header, a, b, header, c].
                    if (!new SimpleDateFormat("yyyy-MM-dd").format(item.getCreatedAt()).equals(lastDate)) {
                        Bookmark bookmark = new Bookmark();
                        bookmark.setCreatedAt(item.getCreatedAt());
                        bookmark.setItemTitle(true);
                        bookmarkList.add(bookmark);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        lastDate = simpleDateFormat.format(bookmark.getCreatedAt());
                        bookmarkList.add(item);
                    } else {
                        bookmarkList.add(item);
                    }
                }
            } else {
                Log.i("bookmark", "bookmark s=" + bookmarks.size());
                // Flat mode keeps the query result as is, with no header rows.
                bookmarkList = bookmarks;
            }
        }

    }

    public void initData() {
        initList();

        if (bookmarkList != null) {
            bookmarkAdapter = new BookmarkAdapter(bookmarkList, mCtx);
            // History pages get a non-editable adapter; every other type can be edited.
            if(type.equals("history")){
                bookmarkAdapter.setEditable(false);
            } else {
                bookmarkAdapter.setEditable(true);
            }
            bookmarkRView.setAdapter(bookmarkAdapter);
            bookmarkAdapter.setOnItemClickListener(new BookmarkAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, BookmarkAdapter.ViewName action, int position) {
                    // Positions index bookmarkList directly, which the adapter was built on.
                    Bookmark bookmark = bookmarkList.get(position);
                    // Outside edit mode a tap on a bookmark row hands its URL to the parent
                    // screen; header rows and taps in edit mode open nothing.
                    if (!bookmarkAdapter.isEditing()) {
                        if (!bookmark.isItemTitle()) {
                            BookmarkHistoryFragment parentFragment = (BookmarkHistoryFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("history_bookmark");
                            if (parentFragment != null) {
                                Log.i("bookmark", "" + parentFragment.getClass());
                                parentFragment.clickBookmark(bookmark.getUrl());
                            }
                        }
                    }
                    // The EDIT action opens the edit dialog whether or not edit mode is on.
                    switch (action) {
                        case EDIT:
                            EditBookmark.newInstance(getString(R.string.edit_bookmark_title), bookmark).show(requireActivity().getSupportFragmentManager(), "edit_bookmark_fragment");
                            break;
                        default:
                            break;
                    }
                }
            });
            bookmarkAdapter.setOnItemLongClickListener(new BookmarkAdapter.OnItemLongClickListener() {
                @Override
                public void onClick(int position) {
                    // A long press only starts edit mode; once in it, further long presses do
                    // nothing.
                    if (!bookmarkAdapter.isEditing()) {
                        // A count of zero makes the parent title show that nothing is selected
                        // yet.
                        EventBus.getDefault().post(new CheckItemMessage(0));
                        bookmarkAdapter.setEditing(true);
                        bookmarkAdapter.notifyDataSetChanged();

                        BookmarkHistoryFragment parentFragment = (BookmarkHistoryFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("history_bookmark");
                        if (parentFragment != null) {
                            parentFragment.changeStatus(true);
                        }
                        // From now on the delete button removes only the checked rows.
                        deleteAll = false;
                    }
                }
            });
        }
    }

    /**
     * Redraws the current adapter without reloading from the database.
     */
    public void update() {
        bookmarkAdapter.notifyDataSetChanged();
    }


    /**
     * Rebuilds the list and adapter each time the fragment becomes visible again, and shows the
     * empty view or the delete buttons to match.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("bookmark", "hidden changed");
        if (!hidden) {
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // Held for building the layout manager, adapter and dialogs; it is cleared again in
        // onDetach.
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }

}
