/*
 * Supplies rows for a suggestion list, each with a title, an optional URL line, a type icon and a
 * tappable image that hands the row's URL to the OnImageClickListener. getView reuses recycled
 * rows through a holder stored in the view's tag, and it picks night or day icons from
 * Utils.isNightMode.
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
import com.fendanex.godzilla.interfaces.OnImageClickListener;
import com.fendanex.godzilla.models.InputComplete;
import com.fendanex.godzilla.utils.Utils;

import java.util.List;

public class InputCompleteAdapter extends BaseAdapter {

    private Context mContext;
    OnImageClickListener listener;
    private List<InputComplete> inputCompleteList;

    public InputCompleteAdapter(Context mContext, List inputCompleteList, OnImageClickListener listener) {
        this.mContext = mContext;
        // The raw List is stored as a list of InputComplete, so any element of another type fails
        // when getView reads it.
        this.inputCompleteList = inputCompleteList;
        this.listener = listener;
    }
    @Override
    public int getCount() {
        return inputCompleteList.size();
    }

    @Override
    public Object getItem(int i) {
        return inputCompleteList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are simply positions.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder = null;

        // Views are looked up only when a row is first inflated; a recycled row brings its holder
        // in its tag.
        if (view == null) {
            //加载item布局文件
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);

            view = layoutInflater.inflate(R.layout.input_complete_item, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.txtTitle = view.findViewById(R.id.complete_item_title);
            viewHolder.txtUrl = view.findViewById(R.id.complete_item_url);
            viewHolder.icon = view.findViewById(R.id.complete_item_icon);
            viewHolder.inputIcon = view.findViewById(R.id.complete_input_icon);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }
        if(Utils.isNightMode(mContext)){
            viewHolder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.white));
            viewHolder.txtUrl.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        final InputComplete inputComplete = inputCompleteList.get(position);
        // An entry without a title shows its URL in the title line and hides the URL line; the
        // else branch makes that line visible again for recycled rows.
        if(inputComplete.getTitle().isEmpty()){
            viewHolder.txtTitle.setText(inputComplete.getUrl());
            viewHolder.txtUrl.setVisibility(View.GONE);
        } else {
            viewHolder.txtTitle.setText(inputComplete.getTitle());
            viewHolder.txtUrl.setText(inputComplete.getUrl());
            viewHolder.txtUrl.setVisibility(View.VISIBLE);
        }

        // Type 1 marks a search suggestion, and every other type gets the history icon.
        if(inputComplete.getType() == 1){
            if(Utils.isNightMode(mContext)){
                viewHolder.icon.setBackgroundResource(R.drawable.ic_search_night);
            } else {
                viewHolder.icon.setBackgroundResource(R.drawable.ic_search);
            }
        } else {
            if(Utils.isNightMode(mContext)){
                viewHolder.icon.setBackgroundResource(R.drawable.ic_bt_history_night);
            }else {
                viewHolder.icon.setBackgroundResource(R.drawable.ic_bt_history);
            }
        }
        // Replaced on each bind so a recycled row reports the entry it shows now.
        viewHolder.inputIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onImageClick(inputComplete.getUrl());
            }
        });

        return view;
    }

    private static class ViewHolder {
        TextView txtTitle;
        TextView txtUrl;
        ImageView icon;
        ImageView inputIcon;
    }
}
