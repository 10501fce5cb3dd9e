/*
 * Adapter for a list of bottom menu entries, each showing a title and an icon resource. Row views
 * are reused by keeping a holder in each view's tag. setMenus swaps in a new list and asks the
 * list view to redraw, and getView rebinds the text, the icon and, in night mode, the colours for
 * each position.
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
import com.fendanex.godzilla.models.BottomMenu;
import com.fendanex.godzilla.utils.Utils;

import java.util.List;

public class BottomDialogAdapter extends BaseAdapter {

    private List<BottomMenu> menus;
    private Context mCtx;

    public BottomDialogAdapter(List<BottomMenu> bottomMenus, Context context) {
        menus = bottomMenus;
        mCtx = context;
    }
    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Object getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids shift when the list changes.
        return position;
    }

    /**
     * 在更新状态后，从新设置menus
     */
    public void setMenus(List<BottomMenu> bottomMenus) {
        this.menus = bottomMenus;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and its holder is stored in the tag only when there is no view to
        // reuse. Otherwise the holder is read back from the recycled view.
        if(convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.bottom_menu_item, parent, false);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.bt_menu_txt);
            holder.icon = convertView.findViewById(R.id.bt_menu_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BottomMenu menu = menus.get(position);
        holder.title.setText(menu.getTitle());
        holder.icon.setImageResource(menu.getIcon());

        // In night mode the text turns white and the icon is tinted white. The two "on" icons are
        // left untinted, and a recycled row's tint is cleared from them. They are recognised by
        // their resource id.
        if(Utils.isNightMode(mCtx)) {
            // Outside night mode no text colour or icon tint is set here, so a row keeps whatever
            // its layout gives it.
            holder.title.setTextColor(mCtx.getResources().getColor(R.color.white));
            if (menu.getIcon() == R.drawable.ic_bt_night_btn_on || menu.getIcon() == R.drawable.ic_bt_incognito_on) {
                // 图标选中，颜色不改变
                holder.icon.clearColorFilter();
            }
            else {
                holder.icon.setColorFilter(mCtx.getResources().getColor(R.color.white));
            }
        }
        return convertView;
    }

    /**
     * Caches the two child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView title;
        ImageView icon;
    }
}
