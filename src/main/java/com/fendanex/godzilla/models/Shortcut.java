/*
 * LitePal entity for a home-page shortcut, also Serializable so a whole row can be passed along.
 * Its non-transient fields are columns. createdAt has only a setter, so it is stored but not read
 * back through this class.
 */
package com.fendanex.godzilla.models;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;
import java.util.Date;

/**
 * A home-page shortcut row. addBtn marks the "add" tile of the grid, which is never stored.
 */
public class Shortcut extends LitePalSupport implements Serializable {
    private long id;
    private String title;
    private String url;
    private byte[] icon;
    private Date createdAt;
    /**
     * transient keeps the flag out of the table, so a placeholder tile can share a list with
     * stored rows.
     */
    private transient boolean addBtn = false;

    public long getId() {
        return id;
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

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean getAddBtn() {
        return addBtn;
    }

    public void setAddBtn(boolean addBtn) {
        this.addBtn = addBtn;
    }
}
