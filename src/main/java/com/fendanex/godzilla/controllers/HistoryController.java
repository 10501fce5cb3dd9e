/*
 * Stores and reads History rows through LitePal, and queryAll returns them by createdAt, newest
 * first. add and update set createdAt to now, so updating a row moves it to the top. The
 * five-argument add keeps the date it is given.
 */
package com.fendanex.godzilla.controllers;

import com.fendanex.godzilla.models.History;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

public class HistoryController {
    public void add(History h)
    {
        h.setCreatedAt(new Date());
        h.save();
    }

    public void add(String id, String title, String url,Date createdAt,byte[] icon)
    {
        History history = new History();
        // The id string must parse as a long, or NumberFormatException is thrown.
        history.setId(Long.parseLong(id));
        history.setTitle(title);
        history.setUrl(url);
        history.setCreatedAt(createdAt);
        if(icon!=null) history.setIcon(icon);
        history.save();
    }


    public List<History> queryAll()
    {
        List<History> history = LitePal.order("createdat desc").find(History.class);
        return history;
    }

    public void update(History h)
    {
        h.setCreatedAt(new Date());
        h.save();
    }

    /**
     * Sets only the icon, so the row's createdAt and its place in queryAll stay unchanged.
     */
    public void updateIcon(History h,byte[] icon)
    {
        h.setIcon(icon);
        h.save();
    }

    public History queryByUrl(String url)
    {
        // Unlike the other controllers, takes the last matching row when a url appears more than
        // once.
        History history = LitePal.where("url=?",url).findLast(History.class);
        return history;
    }
}
