/*
 * LitePal entity for typed input. It offers getters for id, title and url but only setters for
 * icon and createdAt, so those two are written to the row yet never read back through this class.
 */
package com.fendanex.godzilla.models;

import org.litepal.crud.LitePalSupport;

import java.util.Date;

/**
 * A row of typed input: a search keeps the words as title, a direct address has its URL as
 * both title and url.
 */
public class InputHistory extends LitePalSupport {
    private long id;
    private String title;
    private String url;
    private byte[] icon;
    private Date createdAt;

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

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
