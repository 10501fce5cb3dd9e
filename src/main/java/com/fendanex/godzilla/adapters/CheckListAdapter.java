/*
 * List adapter that shows each CheckItem as a title with a checkbox, reusing row views through a
 * holder kept in the view tag. On every getView call the checkbox is set from the item's stored
 * state. Nothing here writes a checkbox change back to the item.
 */
package com.fendanex.godzilla.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fendanex.godzilla.R;
import com.fendanex.godzilla.models.CheckItem;

import java.util.ArrayList;

public class CheckListAdapter extends BaseAdapter{

    private ArrayList<CheckItem> checkList;
    private Context mContext;

    public CheckListAdapter(Context context, ArrayList<CheckItem> list) {
        mContext = context;
        checkList = list;
    }

    @Override
    public int getCount() {
        return checkList.size();
    }

    @Override
    public Object getItem(int position) {
        return checkList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view is inflated and given a holder only when none is offered for reuse.
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.checklist_item, parent, false);
            holder = new ViewHolder();
            holder.txtTitle = convertView.findViewById(R.id.check_item_title);
            holder.checkbox = convertView.findViewById(R.id.check_item_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CheckItem item = checkList.get(position);
        holder.txtTitle.setText(item.getTitle());
        // Setting the state on every bind means a recycled row cannot keep the check from the item
        // it showed before.
        holder.checkbox.setChecked(item.isChecked());
        return convertView;
    }

    private class ViewHolder {
        TextView txtTitle;
        CheckBox checkbox;
    }
}
