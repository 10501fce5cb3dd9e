/*
 * LitePal entity for one download: every non-transient field is a column, and the inherited save,
 * update and query methods persist it. The setters take any value without checks, so keeping
 * status within the documented codes is up to the caller.
 */
package com.fendanex.godzilla.models;

import org.litepal.crud.LitePalSupport;

import java.util.Date;

/**
 * A download row, found by the FileDownloader task id. Status: -1 new, 0 pending, 1 connected
 * or in progress, 2 completed, 3 paused, 4 error. checked is the list's edit-mode selection
 * and is not stored.
 */
public class DownloadFile extends LitePalSupport {
    /**
     * id has no accessor here; LitePal fills it when the row is saved.
     */
    private long id;
    private String url;
    private String fileName;
    private String mimeType;
    private String fileType;
    /**
     * Both sizes are long, so values beyond Integer.MAX_VALUE fit.
     */
    private long fileSize;
    private long savedSize;
    private int status;
    private int taskId;
    /**
     * Only a setter exists, so the date is written to the row but never read back through this
     * class.
     */
    private Date downloadDate;
    /**
     * transient keeps the flag out of the table, so every row loaded from it starts unchecked.
     */
    private transient boolean checked = false;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getSavedSize() {
        return savedSize;
    }

    public void setSavedSize(long savedSize) {
        this.savedSize = savedSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setDownloadDate(Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
