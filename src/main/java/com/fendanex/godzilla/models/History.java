/*
 * LitePal entity for browsing history, with the same fields and accessors as Bookmark, which lets
 * BackupFragment serialise both through one toJson helper. Its non-transient fields become
 * columns, and the inherited methods save and query them.
 */
package com.fendanex.godzilla.models;

import org.litepal.crud.LitePalSupport;

import java.util.Date;

/**
 * A browsing history row. checked and itemTitle are list state only (edit-mode selection and day
 * headers) and are not stored.
 */
public class History extends LitePalSupport {
    private long id;
    private String title;
    private String url;
    private byte[] icon;
    private Date createdAt;
    /**
     * transient keeps both flags out of the table, so each row loaded from it starts unchecked and
     * not a day header until a list sets them.
     */
    private transient boolean checked = false;
    private transient boolean itemTitle = false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(boolean itemTitle) {
        this.itemTitle = itemTitle;
    }
}
