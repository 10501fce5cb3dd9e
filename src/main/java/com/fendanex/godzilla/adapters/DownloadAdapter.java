/*
 * Shows download records as RecyclerView rows, each with its name, sizes, a progress bar, a type
 * icon and a button whose icon follows the download status. onBindViewHolder fills a row from the
 * shared list and wires its clicks. The button and the row both call itemClick, which reloads the
 * record from LitePal by task id, pauses or resumes it through FileDownloader or opens a finished
 * file, and then rebinds every row. In editing mode a checkbox replaces the button, and each check
 * change updates the model and posts UPDATE_CHOSEN to the handler given at construction.
 */
package com.fendanex.godzilla.adapters;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.FileDownloader;
import com.fendanex.godzilla.MainActivity;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.models.DownloadFile;
import com.fendanex.godzilla.utils.OpenFileUtils;
import com.fendanex.godzilla.utils.Utils;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.List;

import org.litepal.LitePal;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> implements View.OnClickListener{

    /**
     * Held by reference, not copied, so rows show the caller's list and getItemCount counts it;
     * changes to that list appear only after a notify call.
     */
    private List<DownloadFile> fileList;
    /**
     * Must be a MainActivity, because itemClick casts it to reach the download listener and the
     * page opener.
     */
    private Context mCtx;
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;
    /**
     * Receives a message with no data attached each time the user changes a checkbox.
     */
    private Handler mHandler;
    /**
     * Read on each bind; setEditing only stores it, so rows switch mode only after the adapter is
     * notified.
     */
    private boolean editing;
    /**
     * Put in Message.what when a checkbox changes, so the handler can tell this event from others
     * it receives.
     */
    public static final int UPDATE_CHOSEN = 1;

    public DownloadAdapter(List<DownloadFile> fileList, Context mCtx, Handler mHandler) {
        this.mCtx = mCtx;
        this.mHandler = mHandler;
        this.fileList = fileList;
    }


    /**
     * Tells an OnItemClickListener whether the edit control or the row itself was clicked.
     */
    public enum ViewName {
        EDIT, ITEM
    }

    /**
     * Caches the views of one inflated download_item row so binding doesn't look them up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        private ImageView fileTypeImg;
        private TextView fileName;
        private TextView fileSize;
        private TextView savedSize;
        private TextView slash;
        private Button operateBtn;
        private ProgressBar progressBar;
        private CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            fileTypeImg = itemView.findViewById(R.id.file_type_img);
            fileName = itemView.findViewById(R.id.file_name);
            fileSize = itemView.findViewById(R.id.file_size);
            savedSize = itemView.findViewById(R.id.saved_size);
            operateBtn = itemView.findViewById(R.id.dl_operate_btn);
            checkBox = itemView.findViewById(R.id.dl_item_checkbox);
            slash = itemView.findViewById(R.id.slash);
            progressBar = itemView.findViewById(R.id.downProg);

        }
    }

    @NonNull
    @Override
    public DownloadAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {
        // The row's data is found by the position read from the holder, not by the position
        // argument.
        final DownloadFile downloadFile = fileList.get(viewHolder.getBindingAdapterPosition());
        Log.i("download", "dl");
        long fileSize = downloadFile.getFileSize();
        long savedSize = downloadFile.getSavedSize();
        viewHolder.fileName.setText(downloadFile.getFileName());
        viewHolder.fileSize.setText(Utils.getPrintSize(fileSize));
        viewHolder.savedSize.setText(Utils.getPrintSize(savedSize));
        int percent = (int) Utils.calculatePercentage(savedSize, fileSize);
        // A percent of 100 or more resets the bar to 0, so a row with everything saved shows an
        // empty bar.
        if(percent < 100) {
            viewHolder.progressBar.setProgress(percent);
        } else {
            viewHolder.progressBar.setProgress(0);
        }

        // Holders are recycled, so both branches set visibility, and the checked state is restored
        // from the model, with the listener of the row the holder showed before taken off first.
        if(editing){
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.operateBtn.setVisibility(View.GONE);
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(downloadFile.isChecked());
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.operateBtn.setVisibility(View.VISIBLE);
        }
        // The icon follows the category that OpenFileUtils derives from the MIME type; any
        // category not listed gets the unknown-file icon.
        switch (OpenFileUtils.getFileType(downloadFile.getMimeType())){
            case "image" :
                viewHolder.fileTypeImg.setImageResource(R.drawable.ic_dl_image);
                break;
            case "audio" :
                viewHolder.fileTypeImg.setImageResource(R.drawable.ic_dl_music);
                break;
            case "video" :
                viewHolder.fileTypeImg.setImageResource(R.drawable.ic_dl_video);
                break;
            case "doc" :
                viewHolder.fileTypeImg.setImageResource(R.drawable.ic_dl_doc);
                break;
            case "apk" :
                viewHolder.fileTypeImg.setImageResource(R.drawable.ic_dl_apk);
                break;
            case "mht" :
                viewHolder.fileTypeImg.setImageResource(R.drawable.ic_dl_webpage);
                break;
            default:
                viewHolder.fileTypeImg.setImageResource(R.drawable.dl_unknown);
                break;
        }
        int operateIcon;
        // Statuses 0 and 1 both show pause, 3 shows resume and 4 shows the error icon; 2 or any
        // other value counts as finished.
        switch (downloadFile.getStatus()){
            case 0 :
            case 1 :                // downloading
                operateIcon = R.drawable.ic_round_pause;
                break;
            case 3 :                // paused
                operateIcon = R.drawable.ic_round_arrow_circle_down_24;
                break;
            case 4 :                // download error
                operateIcon = R.drawable.ic_round_faild;
                break;
            default:                // finished
                operateIcon = R.drawable.ic_round_check;
                break;
        }
        // A finished row hides the button instead of showing the check icon. The non-editing
        // branch above makes it visible again, so a recycled holder doesn't keep it hidden for an
        // unfinished row.
        if(operateIcon != R.drawable.ic_round_check){
            viewHolder.operateBtn.setBackgroundResource(operateIcon);
        } else {
            viewHolder.operateBtn.setVisibility(View.GONE);
        }

        // The button and the row share one handler keyed by task id rather than position, so the
        // stored record is looked up afresh on each click.
        viewHolder.operateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick(downloadFile.getTaskId());

            }
        });
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick(downloadFile.getTaskId());
            }
        });
        // Returning true consumes the long press even with no listener, so no plain click follows
        // it; the position is read when pressed, not at bind time.
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(longClickListener == null){
                    return true;
                }
                longClickListener.onClick(viewHolder.getBindingAdapterPosition());
                return true;
            }
        });

        // Installed only after the checked state is restored, so binding never posts UPDATE_CHOSEN
        // and only a user change reaches the handler.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                downloadFile.setChecked(isChecked);
                Message msg = new Message();
                msg.what = UPDATE_CHOSEN;
                mHandler.sendMessage(msg);                   //包含数据及响应方式的message发送给handler
            }
        });

    }

    /**
     * Status 1 becomes 3 and the task is paused. Status 3 becomes 1 and a new download of the
     * stored URL starts into the public Downloads folder under the file name. Status 2 opens the
     * file. The new status is saved before the downloader is called, and a task id with no stored
     * record changes nothing and skips the refresh.
     */
    private void itemClick(int taskId){
        MainActivity activity = (MainActivity) mCtx;
        // Reads the record from the database instead of the in-memory list, so the switch acts on
        // the last saved status; only the first match is used.
        List<DownloadFile> files = LitePal.where("taskid=?", taskId+"").find(DownloadFile.class);
        DownloadFile file = null;
        if(!files.isEmpty()){
            file = files.get(0);
        }
        if(file != null){
            switch (file.getStatus()){
                case 1:                 // downloading -> pause
                    file.setStatus(3);
                    file.save();
                    FileDownloader.getImpl().pause(file.getTaskId());
                    Log.i("dl", "pause = " + file.getStatus() + "|" + file.getStatus());
                    break;
                case 3:                 // paused -> resume
                    file.setStatus(1);
                    file.save();
                    // Resuming builds a fresh task with the activity's download listener, so its
                    // callbacks go to the same place as those of other downloads.
                    FileDownloader.getImpl()
                            .create(file.getUrl())
                            .setPath(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + file.getFileName())
                            .setListener(activity.getDownloadListener())
                            .start();
                    Log.i("dl", "restart = " + file.getStatus() + "|" + file.getStatus());
                    break;
                case 2:                 // finished -> open
                    // A finished file opens by its stored type: an APK goes to the installer
                    // through AndPermission, an mht page opens in the browser as a file URL
                    // together with its source URL, and anything else goes to OpenFileUtils with
                    // its MIME type.
                    if("apk".equals(file.getFileType())) {              //open apk

                        AndPermission.with(mCtx)
                                .install()
                                .file(new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS +  File.separator+ file.getFileName()))
                                .start();

                    } else if("mht".equals(file.getFileType())) {       //open web

                        ((MainActivity) mCtx).openDownloadPage("file://" + "/" + Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS +  File.separator+ file.getFileName(), file.getUrl());

                    } else {

                        OpenFileUtils.openAndroidFile(mCtx, Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS +  File.separator + file.getFileName(), file.getMimeType());

                    }
                    break;
            }
            // Every row is rebound once a record is found, whatever its status was.
            notifyDataSetChanged();
        }
    }

    /**
     * Receives row and edit clicks routed through onClick below, with the index taken from the
     * view's tag.
     */
    public interface OnItemClickListener {
        void onClick(View view, ViewName viewName, int index);
    }
    /**
     * Receives the row position on a long press.
     */
    public interface OnItemLongClickListener {
        void onClick(int index);
    }
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // A view routed here must carry its row index as an Integer tag. The edit view's id
        // selects EDIT and any other id selects ITEM, and nothing happens while no listener is
        // set.
        int index = (Integer)v.getTag();
        if(listener == null)return;
        switch (v.getId()) {
            case R.id.bookmark_edit : {
                Log.i("edit bookmark", ""+index);
                listener.onClick(v, ViewName.EDIT, index);
                break;
            }
            default :
                listener.onClick(v, ViewName.ITEM, index);
        }
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }
}
