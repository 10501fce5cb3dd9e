/*
 * Persists Shortcut rows through LitePal and builds the list that ShortcutAdapter shows. Adds and
 * updates stamp createdAt with now. queryAll returns rows newest first, while queryAllWithAdd
 * returns them oldest first and ends with an extra, unsaved add tile. The context is used only to
 * build that tile's title and icon.
 */
package com.fendanex.godzilla.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fendanex.godzilla.R;
import com.fendanex.godzilla.models.Shortcut;
import com.fendanex.godzilla.utils.Utils;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

public class ShortcutController {
    Context context;

    public ShortcutController(Context context) {
        this.context = context;
    }

    public void add(Shortcut s) {
        s.setCreatedAt(new Date());
        s.save();
    }

    public void add(String title, String url, Bitmap icon) {
        Shortcut shortcut = new Shortcut();
        shortcut.setUrl(url);
        shortcut.setTitle(title);
        // The bitmap is converted to bytes before saving; a null icon leaves the icon field unset.
        if (icon != null) {
            byte[] bytes = Utils.Bitmap2Bytes(icon);
            shortcut.setIcon(bytes);
        }
        shortcut.setCreatedAt(new Date());
        shortcut.save();
    }

    public List<Shortcut> queryAll() {
        List<Shortcut> shortcuts = LitePal.order("createdat desc").find(Shortcut.class);
        return shortcuts;
    }

    public List<Shortcut> queryAllWithAdd() {
        // Ascending order puts each newly added shortcut just before the add tile, which is always
        // last.
        List<Shortcut> shortcuts = LitePal.order("createdat").find(Shortcut.class);
        // The add tile is built fresh on every call and never saved, so it has no database row.
        Shortcut shortcut = new Shortcut();
        shortcut.setTitle(context.getString(R.string.add));
        Bitmap addIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.add_round);
        shortcut.setIcon(Utils.Bitmap2Bytes(addIcon));
        // This flag is what keeps the delete badge off the tile in ShortcutAdapter.
        shortcut.setAddBtn(true);
        shortcuts.add(shortcut);
        return shortcuts;
    }

    public void update(Shortcut s) {
        // Refreshing createdAt moves the shortcut to the top of queryAll and to the last saved
        // slot in queryAllWithAdd.
        s.setCreatedAt(new Date());
        s.save();
    }

    public Shortcut queryByUrl(String url) {
        Shortcut shortcut = LitePal.where("url=?", url).findFirst(Shortcut.class);
        return shortcut;
    }

    public void delete(Shortcut shortcut) {
        // Deletes by database id only; the other fields of the passed shortcut are ignored.
        LitePal.delete(Shortcut.class, shortcut.getId());
    }

    public void delete(long id) {
        LitePal.delete(Shortcut.class, id);
    }
}
