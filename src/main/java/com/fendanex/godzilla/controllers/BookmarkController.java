/*
 * Saves and reads Bookmark rows through LitePal. Every add and update stamps createdAt with the
 * current time, except the overload that takes an explicit date. queryAll sorts by that column
 * newest first, so an updated bookmark moves to the top.
 */
package com.fendanex.godzilla.controllers;

import com.fendanex.godzilla.models.Bookmark;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

public class BookmarkController {
    public void add(Bookmark b)
    {
        b.setCreatedAt(new Date());
        b.save();
    }

    public void add(String title,String url)
    {
        Bookmark bookmark = new Bookmark();
        bookmark.setTitle(title);
        bookmark.setUrl(url);
        bookmark.setCreatedAt(new Date());
        bookmark.save();
    }

    public void add(String title,String url,byte[] icon)
    {
        Bookmark bookmark = new Bookmark();
        bookmark.setTitle(title);
        bookmark.setUrl(url);
        bookmark.setCreatedAt(new Date());
        bookmark.setIcon(icon);
        bookmark.save();
    }

    /**
     * The id string must parse as a long, or Long.parseLong throws NumberFormatException; a null
     * icon leaves the icon unset.
     */
    public void add(String id, String title, String url,Date createdAt,byte[] icon)
    {
        Bookmark bookmark = new Bookmark();
        bookmark.setId(Long.parseLong(id));
        bookmark.setTitle(title);
        bookmark.setUrl(url);
        bookmark.setCreatedAt(createdAt);
        if(icon!=null) bookmark.setIcon(icon);
        bookmark.save();
    }

    public List<Bookmark> queryAll()
    {
        // Newest first, so a bookmark saved a minute ago comes before one saved yesterday.
        List<Bookmark> bookmarks = LitePal.order("createdat desc").find(Bookmark.class);
        return bookmarks;
    }

    public void update(Bookmark b)
    {
        b.setCreatedAt(new Date());
        b.save();
    }

    public Bookmark queryByUrl(String url)
    {
        // Matches the url exactly and returns the first matching row.
        Bookmark bookmark = LitePal.where("url=?",url).findFirst(Bookmark.class);
        return bookmark;
    }
}
