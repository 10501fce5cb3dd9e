/*
 * Lists stored downloads from the DownloadFile table, newest first, and keeps the rows current
 * from DownloadMessage events delivered on the main thread. It lets the user delete either every
 * download or a chosen set. A long press puts the adapter into selection mode; the adapter then
 * reports check changes through mHandler, which recounts the checked rows and shows the number in
 * the toolbar. The clear button opens a confirm dialog that acts on deleteAll, with an optional
 * tick that also removes files from storage. closeChoose and changeStatus(false) are called
 * together to leave selection mode, and closing the screen is delegated to the host through the
 * interaction listener.
 */
package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.liulishuo.filedownloader.FileDownloader;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.adapters.DownloadAdapter;
import com.fendanex.godzilla.helper.NotificationHelper;
import com.fendanex.godzilla.interfaces.OnFragmentInteractionListener;
import com.fendanex.godzilla.models.DownloadFile;
import com.fendanex.godzilla.models.DownloadMessage;
import com.fendanex.godzilla.utils.Utils;

import java.io.File;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class DownloadFragment extends SupportFragment {

    private ImageView imgBack;
    private RelativeLayout rlBack;
    private RelativeLayout rlClose;
    private TextView toolbarTitle;
    private RecyclerView rvDlList;
    LinearLayout btnClear;
    RelativeLayout noItemLayout;

    Context mCtx;

    List<DownloadFile> fileList;
    private DownloadAdapter downloadAdapter;
    /**
     * deleteAll is true outside selection mode, so the clear button removes every download; a long
     * press sets it false so that only checked rows are deleted. deleteFile holds the dialog's
     * tick for also removing files from storage.
     */
    boolean deleteAll = true;
    boolean deleteFile = false;

    private OnFragmentInteractionListener mListener;
    private LinearLayout topBarLayout;
    /**
     * True while selection mode is on; back then leaves selection mode instead of closing the
     * screen.
     */
    private boolean editing = false;

    public DownloadFragment() {
        // Required empty public constructor
    }

    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_download, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rlClose = view.findViewById(R.id.common_close_choose);
        rlClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both calls are needed: closeChoose resets the adapter and flags, and
                // changeStatus restores the toolbar and unchecks the rows.
                closeChoose();
                changeStatus(false);
            }
        });

        imgBack = view.findViewById(R.id.common_img_back);
        btnClear = view.findViewById(R.id.circleBtn_download);

        toolbarTitle = view.findViewById(R.id.common_toolbar_title);
        toolbarTitle.setText(R.string.dl_title);

        rlBack = view.findViewById(R.id.common_topbar_back);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("test", "click close");
                close();
            }
        });

        // In night mode the back icon is tinted white.
        if (Utils.isNightMode(mCtx)) imgBack.setColorFilter(mCtx.getResources().getColor(R.color.white));

        noItemLayout = view.findViewById(R.id.no_item_layout);
        noItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileDownloader.getImpl().pauseAll();
            }
        });
        rvDlList = view.findViewById(R.id.dl_list);

        rvDlList.setLayoutManager(new LinearLayoutManager(mCtx));

        // Ordered by download date, newest first. The adapter is set even on an empty list, since
        // a download event may add the first row while the screen is open.
        fileList = LitePal.order("downloaddate desc").find(DownloadFile.class);
        // The adapter shares fileList, so changes to the list appear after notifyDataSetChanged.
        // mHandler lets the adapter ask for the selected count to be refreshed.
        downloadAdapter = new DownloadAdapter(fileList, mCtx, mHandler);
        rvDlList.setAdapter(downloadAdapter);

        // A long press only enters selection mode with zero selected; the pressed row is not
        // checked here.
        downloadAdapter.setOnItemLongClickListener(position -> {
            downloadAdapter.setEditing(true);

            changeStatus(true);
            setChosenNum(0);
            downloadAdapter.notifyDataSetChanged();
            deleteAll = false;
        });
        // An empty table hides the list and the clear button and shows the empty view.
        if (fileList.isEmpty()) {
            btnClear.setVisibility(View.GONE);
            rvDlList.setVisibility(View.GONE);
            noItemLayout.setVisibility(View.VISIBLE);
        } else {
            noItemLayout.setVisibility(View.GONE);
            rvDlList.setVisibility(View.VISIBLE);
        }

        btnClear.setOnClickListener(view1 -> {
            // The tick is reset each time the dialog opens, to match its unticked default.
            deleteFile = false;
            new AlertDialog.Builder(mCtx)
                    .setTitle(getString(R.string.delete_confirm_msg))
                    .setMultiChoiceItems(new String[]{getString(R.string.delete_file_same_time)}, new boolean[]{false},
                            (dialog, which, isChecked) -> {
                                deleteFile = isChecked;
                            })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (deleteAll) {
                                // clearAllTaskData drops the download library's stored data for
                                // all tasks.
                                FileDownloader.getImpl().clearAllTaskData();
                                if (deleteFile) {
                                    // Files and notifications are removed only inside this loop,
                                    // so both happen only when the tick is set.
                                    for (DownloadFile file : fileList) {
                                        File saveFile = new File(Environment.getExternalStorageDirectory() + File.separator
                                                + Environment.DIRECTORY_DOWNLOADS + File.separator + file.getFileName());
                                        if (saveFile.exists() && saveFile.isFile()) {
                                            saveFile.delete();
                                        }

                                        NotificationHelper.cancelNotification(requireContext(), file.getTaskId());
                                    }
                                }

                                // The table is emptied and the shared list cleared; closeChoose at
                                // the end refreshes the adapter.
                                LitePal.deleteAll(DownloadFile.class);
                                fileList.clear();
                            } else {
                                int deletedCount = 0;
                                // The loop walks backwards, so removing the current row does not
                                // shift rows still to be visited; with rows 0 to 4 and rows 1 and
                                // 3 checked, it removes 3, then 1, and leaves 0, 2 and 4.
                                for (int i = fileList.size() - 1; i >= 0; i--) {
                                    DownloadFile data = fileList.get(i);
                                    if (data.isChecked()) {
                                        deletedCount++;

                                        final String path = Environment.getExternalStorageDirectory() + File.separator
                                                + Environment.DIRECTORY_DOWNLOADS + File.separator + data.getFileName();
                                        // Same path as in the delete-all branch: external storage,
                                        // then the Downloads folder, then the file name. The task
                                        // data is cleared either way; clear(id, path) also deletes
                                        // the file, so it is used only when the box is ticked.
                                        if (deleteFile) {
                                            FileDownloader.getImpl().clear(data.getTaskId(), path);
                                        } else {
                                            // Without the tick, the task is paused and only its
                                            // task data is cleared, so the file stays on disk.
                                            FileDownloader.getImpl().pause(data.getTaskId());
                                            FileDownloadServiceProxy.getImpl().clearTaskData(data.getTaskId());
                                        }

                                        File saveFile = new File(path);
                                        // This deletes the file directly if it still exists after
                                        // clear.
                                        if (deleteFile && saveFile.exists() && saveFile.isFile()) {
                                            saveFile.delete();
                                        }

                                        // The record is matched by task id, not by file name.
                                        LitePal.deleteAll(DownloadFile.class, "taskid=?", String.valueOf(data.getTaskId()));
                                        fileList.remove(data);
                                        // The notification is cancelled for every removed row,
                                        // ticked or not.
                                        NotificationHelper.cancelNotification(requireContext(), data.getTaskId());
                                    }
                                }

                                // deletedCount counts the deleted items. Zero means nothing was
                                // checked and nothing was deleted.
                                if (mCtx != null)
                                    if (deletedCount == 0) {
                                        Toast.makeText(mCtx, getString(R.string.dl_at_least_one), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mCtx, getString(R.string.dl_delete_success), Toast.LENGTH_SHORT).show();
                                    }
                            }
                            // An emptied list brings back the empty view and hides the clear
                            // button.
                            if (fileList.isEmpty()) {
                                btnClear.setVisibility(View.GONE);
                                noItemLayout.setVisibility(View.VISIBLE);
                            }
                            // Leaving selection mode resets deleteAll to true, so the next clear
                            // removes everything again.
                            closeChoose();
                            changeStatus(false);
                        }
                    }).show();
        });

        topBarLayout = view.findViewById(R.id.common_top_bar_layout);
    }


    /**
     * Runs on the main thread. A message whose task id is already listed updates that row's saved
     * size, total size and status (a row added when its download started may not know the total
     * yet). Any other message is appended as a new row at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadMessage msg) {
        boolean update = false;
        DownloadFile d = msg.file;
        for (int i = 0; i < fileList.size(); i++) {
            // Rows match on task id alone, and only the first match is updated.
            if (d.getTaskId() == fileList.get(i).getTaskId()) {
                DownloadFile data = fileList.get(i);
                data.setSavedSize(d.getSavedSize());
                data.setFileSize(d.getFileSize());
                data.setStatus(d.getStatus());
                downloadAdapter.notifyDataSetChanged();
                update = true;
                break;
            }
        }

        if (!update) {
            // The event's own object is added to the list, so later events with the same task id
            // update this row.
            fileList.add(msg.file);
            downloadAdapter.notifyDataSetChanged();
            // The first row of an empty screen replaces the empty view.
            btnClear.setVisibility(View.VISIBLE);
            rvDlList.setVisibility(View.VISIBLE);
            noItemLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This resets only the adapter and the flags, not the toolbar, so callers pair it with
     * changeStatus(false).
     */
    public void closeChoose() {
        if (downloadAdapter != null) {
            downloadAdapter.setEditing(false);

            downloadAdapter.notifyDataSetChanged();
        }

        deleteAll = true;
        editing = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        this.mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mCtx = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is guarded because onResume runs again after every pause. Unregistering
        // happens only in onDestroy, so events keep arriving while the fragment is paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void close() {
        // The from and action keys tell the host which screen is asking to be closed.
        Bundle bundle = new Bundle();
        bundle.putString("from", "download_fragment");
        bundle.putString("action", "close_download_fragment");
        mListener.onFragmentInteraction(bundle);
    }

    public void changeStatus(boolean edit) {
        // Entering selection mode swaps the back button for the close button and leaves the title
        // to setChosenNum. Leaving it restores the back button and the title and unchecks every
        // row.
        editing = edit;
        if (edit) {
            rlClose.setVisibility(View.VISIBLE);
            rlBack.setVisibility(View.GONE);
        } else {
            rlClose.setVisibility(View.GONE);
            rlBack.setVisibility(View.VISIBLE);
            toolbarTitle.setText(R.string.dl_title);

            for (DownloadFile file : fileList) {
                file.setChecked(false);
            }
        }
    }

    public void setChosenNum(int count) {
        // A count of 0 shows the selected_none text instead of a number.
        if (count > 0) {
            toolbarTitle.setText(getString(R.string.selected_num, count));
        } else {
            toolbarTitle.setText(getString(R.string.selected_none));
        }
    }

    /**
     * The handler is bound to the main looper, so the toolbar update runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // UPDATE_CHOSEN recounts the checked items and shows the count in the toolbar. For
            // example, 3 checked out of 5 shows the selected_num text with 3.
            if (msg.what == DownloadAdapter.UPDATE_CHOSEN) {
                int num = 0;
                for (DownloadFile file : fileList) {
                    if (file.isChecked()) {
                        num++;
                    }
                }
                setChosenNum(num);
            }
        }
    };

    @Override
    public boolean onBackPressedSupport() {
        // In selection mode, back only leaves that mode; otherwise it asks the host to close the
        // screen. Both paths return true, so the back press is always consumed here.
        if (editing) {
            closeChoose();
            changeStatus(false);
            return true;
        }
        close();
        return true;
    }
}
