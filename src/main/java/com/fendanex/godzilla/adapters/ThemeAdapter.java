/*
 * Binds theme choices into a list through BaseQuickAdapter, showing each theme's image and drawing
 * a bold blue frame on the row whose binding position equals activeIndex.
 */
package com.fendanex.godzilla.adapters;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.models.Theme;

import java.util.List;

public class ThemeAdapter extends BaseQuickAdapter<Theme, BaseViewHolder> {
    private int activeIndex = 0;





    public ThemeAdapter(List<Theme> list) {
        super(R.layout.theme_item, list);
    }

    /**
     * Only stores the index; rows restyle when they are next bound, so the caller must notify the
     * adapter of the changed rows.
     */
    public void setActiveIndex(int index) {
        this.activeIndex = index;
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    @Override
    protected void convert(BaseViewHolder holder, Theme item) {


        holder.setImageResource(R.id.theme_image, item.getImageId());

        if (activeIndex == holder.getBindingAdapterPosition()) {
            holder.setBackgroundResource(R.id.theme_relative, R.drawable.shape_corner_blue_bold);
        } else {
            // Resource 0 clears the frame, which a recycled row may still carry from when it was
            // active.
            holder.setBackgroundResource(R.id.theme_relative, 0);
        }
    }


}
