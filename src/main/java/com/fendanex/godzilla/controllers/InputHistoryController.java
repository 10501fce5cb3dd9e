/*
 * Stores InputHistory rows through LitePal. add and update stamp createdAt with now, and queryAll
 * returns rows newest first, so updating an entry moves it to the top.
 */
package com.fendanex.godzilla.controllers;

import com.fendanex.godzilla.models.InputHistory;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

public class InputHistoryController {

    public void add(InputHistory h)
    {
        h.setCreatedAt(new Date());
        h.save();
    }

    public List<InputHistory> queryAll()
    {
        List<InputHistory> inputHistory = LitePal.order("createdat desc").find(InputHistory.class);
        return inputHistory;
    }

    public void update(InputHistory h)
    {
        h.setCreatedAt(new Date());
        h.save();
    }

    /**
     * Sets only the icon, leaving createdAt and so the row's place in queryAll unchanged.
     */
    public void updateIcon(InputHistory h,byte[] icon)
    {
        h.setIcon(icon);
        h.save();
    }

    public InputHistory queryByUrl(String url)
    {
        InputHistory inputHistory = LitePal.where("url=?",url).findFirst(InputHistory.class);
        return inputHistory;
    }

    public InputHistory queryByTitle(String title)
    {
        // Matches the title exactly and returns the first matching row, as queryByUrl does for
        // url.
        InputHistory inputHistory = LitePal.where("title=?",title).findFirst(InputHistory.class);
        return inputHistory;
    }
}
