/*
 * Lists history entries mixed with section-title rows, using two view types and two subclasses of
 * one shared holder. Title rows only show their text. Content rows show a site icon or the title's
 * first letter and the title, and in editing mode also a checkbox and, if edits are allowed, an
 * edit button. Checking an item marks the model and posts the total checked count over EventBus,
 * while row clicks and long clicks go to the listeners the caller set.
 */
package com.fendanex.godzilla.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendanex.godzilla.R;
import com.fendanex.godzilla.models.CheckItemMessage;
import com.fendanex.godzilla.models.History;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> implements View.OnClickListener{

    private List<History> data;
    private OnItemLongClickListener longClickListener;
    private Context mCtx;
    private OnItemClickListener listener;
    /**
     * Read when a content holder is created, so it must be set before rows are first inflated;
     * holders made while it was false have no edit view.
     */
    private boolean editable = false;
    /**
     * Only stored here; rows switch mode on their next bind.
     */
    private boolean editing;

    public HistoryAdapter(List<History> data, Context mCtx) {
        this.data = data;
        this.mCtx = mCtx;
    }

    public enum ViewName {
        EDIT, ITEM
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * Inner rather than static, so ContentHolder can read editable. Its fields stay null unless
     * the subclass built for the row's view type fills them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView sectionTitle;
        ImageView edit;
        ImageView icon;
        CheckBox checkBox;
        RelativeLayout iconRelative;
        RelativeLayout noIconRelative;
        TextView iconLetter;
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemLongClickListener {
        void onClick(int index);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a section title and 1 an ordinary entry; onCreateViewHolder chooses the layout
        // by this value.
        return data.get(position).isItemTitle() ? 0 : 1;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onClick(View view, ViewName viewName, int index);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The edit view's tag holds its row position, set in onBindViewHolder, and the view id
        // tells EDIT from ITEM.
        int index = (Integer) v.getTag();
        if (listener == null) return;
        switch (v.getId()) {
            case R.id.bookmark_edit: {
                Log.i("edit bookmark", "" + index);
                listener.onClick(v, ViewName.EDIT, index);
                break;
            }
            default:
                listener.onClick(v, ViewName.ITEM, index);
        }
    }

    @NonNull
    @Override
    public HistoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_section_title, parent, false);
            return new TitleHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false);
            return new ContentHolder(itemView);
        }
    }

    public class TitleHolder extends ViewHolder {
        public TitleHolder(View itemView) {
            super(itemView);
            sectionTitle = itemView.findViewById(R.id.section_title);
        }
    }

    public class ContentHolder extends ViewHolder {
        public ContentHolder(View itemView){
            super(itemView);
            title = itemView.findViewById(R.id.bookmark_title);
            icon = itemView.findViewById(R.id.history_site_icon);
            checkBox = itemView.findViewById(R.id.checkbox);
            iconRelative = itemView.findViewById(R.id.icon_relative);
            noIconRelative = itemView.findViewById(R.id.no_icon_relative);
            iconLetter = itemView.findViewById(R.id.icon_letter);
            // Only holders created while editable is true get the edit view, with this adapter's
            // onClick as its click handler.
            if(editable) {
                edit = itemView.findViewById(R.id.bookmark_edit);
                edit.setOnClickListener(HistoryAdapter.this);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryAdapter.ViewHolder holder, int position) {
        final ViewHolder viewHolder = holder;
        final History history = data.get(viewHolder.getAdapterPosition());
        if(history.isItemTitle()){
            viewHolder.sectionTitle.setText(history.getTitle());
        } else {
            // Guards against a holder that lacks the content views, such as one built as a
            // TitleHolder.
            if (viewHolder.title == null) {
                Log.d("history", "holder title is null");
                return;
            }
            byte[] icon = history.getIcon();
            // Stored favicon bytes are decoded into a bitmap. With no bytes, the first character
            // of the title is shown instead, or nothing if the title is empty.
            if (icon != null && icon.length > 0){
                viewHolder.iconRelative.setVisibility(View.VISIBLE);
                viewHolder.noIconRelative.setVisibility(View.GONE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                viewHolder.icon.setImageBitmap(bitmap);
            } else {
                String firstLetter = "";
                if(history.getTitle().length() > 0) {
                    firstLetter = history.getTitle().substring(0, 1);
                }
                viewHolder.iconRelative.setVisibility(View.GONE);
                viewHolder.noIconRelative.setVisibility(View.VISIBLE);
                viewHolder.iconLetter.setText(firstLetter);
            }
            viewHolder.title.setText(history.getTitle());
            // The edit view is touched only when editable is true, since otherwise the holder
            // never looked it up.
            if (editing) {
                if (editable) viewHolder.edit.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                if (!history.isItemTitle()) viewHolder.checkBox.setChecked(history.isChecked());
            } else {
                if (editable) viewHolder.edit.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            if (editable) viewHolder.edit.setTag(viewHolder.getBindingAdapterPosition());
            // On each change the item at the holder's current position is updated and every item
            // is counted again; for example, three checked entries post a CheckItemMessage
            // carrying 3.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    data.get(viewHolder.getBindingAdapterPosition()).setChecked(isChecked);
                    int checkedNum = 0;
                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i).isChecked()) checkedNum++;
                    }
                    EventBus.getDefault().post(new CheckItemMessage(checkedNum));
                }
            });
        }
        // The clicked view here is the row itself, so the branch taken depends on the row root's
        // id; the position is read at click time.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener == null)return;
                if(v.getId() == R.id.bookmark_edit){
                    listener.onClick(v, ViewName.EDIT, viewHolder.getAdapterPosition());
                } else {
                    listener.onClick(v, ViewName.ITEM, viewHolder.getAdapterPosition());
                }
            }
        });
        // Consumes the long press even when no listener is set.
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(longClickListener == null){
                    return true;
                }
                longClickListener.onClick(viewHolder.getAdapterPosition());
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
