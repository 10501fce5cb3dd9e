/*
 * Supplies rows for a list of past inputs, each showing the stored title, a history icon chosen by
 * night mode, and an image that hands the title to the OnImageClickListener. getView inflates a
 * row once and then reuses it through a holder kept in the view's tag.
 */
package com.fendanex.godzilla.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendanex.godzilla.R;
import com.fendanex.godzilla.interfaces.OnImageClickListener;
import com.fendanex.godzilla.models.InputHistory;
import com.fendanex.godzilla.utils.Utils;

import java.util.List;

public class InputHistoryAdapter extends BaseAdapter {

    private Context mContext;
    private List<InputHistory> historyList;
    private SharedPreferences sp;
    OnImageClickListener listener;

    public InputHistoryAdapter(Context mContext, List<InputHistory> historyList, OnImageClickListener listener) {
        this.mContext = mContext;
        this.historyList = historyList;
        sp = mContext.getSharedPreferences(mContext.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return historyList.size();
    }

    @Override
    public Object getItem(int position) {
        return historyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder = null;

        // The first use of a row inflates it and caches its views; later calls take the holder
        // from the tag.
        if (view == null) {
            //加载item布局文件
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);

            view = layoutInflater.inflate(R.layout.input_url_history_item, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.txtTitle = view.findViewById(R.id.history_title);
            viewHolder.icon = view.findViewById(R.id.input_history_icon);
            viewHolder.inputIcon = view.findViewById(R.id.input_icon);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }
        viewHolder.txtTitle.setText(historyList.get(position).getTitle());
        if(Utils.isNightMode(mContext)){
            viewHolder.icon.setBackgroundResource(R.drawable.ic_history_night);
        } else {
            viewHolder.icon.setBackgroundResource(R.drawable.ic_history);
        }
        // The listener keeps this bind's position and reads the list only when tapped, so it
        // passes the title found at that position at that moment.
        viewHolder.inputIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onImageClick(historyList.get(position).getTitle());
            }
        });

        return view;
    }

    private static class ViewHolder {
        TextView txtTitle;
        ImageView icon;
        ImageView inputIcon;
    }
}
