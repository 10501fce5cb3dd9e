/*
 * LitePal entity for a tab. The empty constructor leaves every field unset, while the
 * three-argument one fills title, url and thumbnail. thumbnail is transient and has no setter, so
 * only that constructor sets it, and a Tab from the empty constructor always has a null thumbnail.
 */
package com.fendanex.godzilla.models;

import android.graphics.Bitmap;

import org.litepal.crud.LitePalSupport;

/**
 * A browser tab row, kept so tabs can be restored on the next start. The thumbnail is only
 * shown by the tab manager and is not stored.
 */
public class Tab extends LitePalSupport {
    private long id;
    private String title;
    private String url;
    private transient Bitmap thumbnail;

    public Tab() {
    }

    public Tab(String title, String url, Bitmap thumbnail) {
        this.title = title;
        this.url = url;
        this.thumbnail = thumbnail;
    }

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

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
