/*
 * Feeds a list of search engines into an AdapterView, with one row per SearchEngineItem that shows
 * its title and icon resource. A row is inflated from search_engine_item only when no recycled
 * view is offered. Its child views are looked up once and kept in a ViewHolder stored as the
 * view's tag, so later binds skip the lookups.
 */
package com.fendanex.godzilla.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendanex.godzilla.R;
import com.fendanex.godzilla.models.SearchEngineItem;

import java.util.ArrayList;

public class SearchEnginesAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held by reference from the constructor; getCount and getView read it live, so the caller's
     * edits show once the view is refreshed.
     */
    private ArrayList<SearchEngineItem> searchEngineList;

    public SearchEnginesAdapter(Context mContext, ArrayList<SearchEngineItem> searchEngineList) {
        this.mContext = mContext;
        this.searchEngineList = searchEngineList;
    }

    @Override
    public int getCount() {
        return searchEngineList.size();
    }

    @Override
    public Object getItem(int position) {
        return searchEngineList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when items are inserted or removed
        // ahead of a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            // Inflated with attachToRoot false, so the parent's layout params apply but the
            // AdapterView adds the row itself.
            convertView = layoutInflater.inflate(R.layout.search_engine_item, parent, false);
            holder = new ViewHolder();
            holder.txtTitle = convertView
                    .findViewById(R.id.search_engine_title);
            holder.imgIcon = convertView
                    .findViewById(R.id.search_engine_icon);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so only the text and icon below need
            // rebinding.
            holder = (ViewHolder) convertView.getTag();
        }
        SearchEngineItem item = searchEngineList.get(position);
        holder.txtTitle.setText(item.getTitle());
        holder.imgIcon.setImageResource(item.getIcon());
        return convertView;
    }

    private class ViewHolder {
        TextView txtTitle;
        ImageView imgIcon;
    }
}
