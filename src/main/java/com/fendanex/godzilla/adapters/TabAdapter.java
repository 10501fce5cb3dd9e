package com.fendanex.godzilla.adapters;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.DraggableModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.models.Tab;
import com.fendanex.godzilla.utils.Utils;

import java.util.List;

/**
 * Adapter for the tab manager list. DraggableModule lets the library reorder tabs by dragging.
 */
public class TabAdapter extends BaseQuickAdapter<Tab, BaseViewHolder> implements DraggableModule {
    private int activeIndex = 0;
    private boolean isNight;
    private List<Tab> mTabList;

    public TabAdapter(List<Tab> list) {
        super(R.layout.tab_manage_item, list);
    }

    /**
     * This only stores the index. Callers must refresh the list to move the highlight.
     */
    public void setActiveIndex(int index) {
        this.activeIndex = index;
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    @Override
    protected void convert(BaseViewHolder holder, Tab item) {
        // Night mode is checked on each bind, so every row matches the current theme.
        isNight = Utils.isNightMode(getContext());

        if (isNight) {
            holder.setImageResource(R.id.tab_item_remove, R.drawable.close_white);

        }

        // The active tab gets the blue background. In night mode its title turns black, and the
        // close icon replaces the white one set above. Other rows get the theme's title colour
        // back, as a recycled row may have been the active one.
        if (activeIndex == holder.getBindingAdapterPosition()) {
            holder.setBackgroundResource(R.id.tab_item_layout, R.drawable.shape_corner_blue);
            if (isNight) {
                holder.setTextColor(R.id.tab_item_title, getContext().getResources().getColor(R.color.black));
                holder.setImageResource(R.id.tab_item_remove, R.drawable.close);
            }
        } else {
            holder.setBackgroundResource(R.id.tab_item_layout, R.drawable.shape_corner);
            holder.setTextColor(R.id.tab_item_title, getContext().getResources().getColor(R.color.text_primary));
        }
        holder.setText(R.id.tab_item_title, item.getTitle());

        if (item.getThumbnail() != null) {
            holder.setImageBitmap(R.id.tab_item_thumbnail,item.getThumbnail());
        }
    }



}
