/*
 * RecyclerView adapter that lists bookmarks as date section headers and bookmark rows, choosing
 * the type from each Bookmark's isItemTitle flag. A row shows the decoded site icon or, when there
 * is none, the title's first letter, along with the title. In editing mode a row also shows a
 * checkbox, plus an edit button when the adapter is editable. A checkbox change writes into the
 * shared list and posts the number of checked items as a CheckItemMessage on the default EventBus.
 * Clicks and long clicks go to listeners set by the owner. setEditable has to be called before
 * rows are created, because ContentHolder looks up and wires the edit view only when editable is
 * already true.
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
import com.fendanex.godzilla.models.Bookmark;
import com.fendanex.godzilla.models.CheckItemMessage;

import java.text.SimpleDateFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.ViewHolder> implements View.OnClickListener {

    private List<Bookmark> data;
    private Context mCtx;
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;
    /**
     * Decides whether rows carry an edit button. It is read both when holders are built and on
     * every bind; while it is false, the edit field stays null and is never touched.
     */
    private boolean editable = false;  //modify is not enabled
    /**
     * Shows or hides the checkboxes. A change reaches only rows bound after it, since
     * onBindViewHolder reads the flag on each bind.
     */
    private boolean editing;

    private static final int ITEM_TITLE = 0;
    private static final int ITEM_CONTENT = 1;

    public BookmarkAdapter(List<Bookmark> data, Context context) {
        this.data = data;
        this.mCtx = context;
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
     * onCreateViewHolder uses this value to pick between the section title layout and the bookmark
     * item layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (!data.get(position).isItemTitle()) {
            return ITEM_CONTENT;
        }
        return ITEM_TITLE;
    }

    public interface OnItemClickListener{
        void onClick(View v, ViewName view, int position);
    }

    public interface OnItemLongClickListener{
        void onClick(int position);
    }

    public enum ViewName {
        EDIT,
        ITEM
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener){
        this.longClickListener = listener;
    }

    /**
     * Registered only on edit buttons, in ContentHolder. The position comes from the tag that
     * onBindViewHolder sets, so the button must have been bound before it is clicked. A click from
     * any other view id is reported as ITEM.
     */
    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if(listener != null){
            switch (v.getId()){
                case R.id.bookmark_edit:
                    Log.i("edit bookmark", position+"");
                    listener.onClick(v, ViewName.EDIT, position);
                    break;
                default:
                    listener.onClick(v, ViewName.ITEM, position);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == ITEM_TITLE) {
                TitleHolder holder = new TitleHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_section_title,
                                parent, false)
                );
                return holder;
            } else {
                ContentHolder holder = new ContentHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item,
                                parent, false)
                );
                return holder;
            }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // Reads the item at the holder's current binding position, not at the passed index i.
        Bookmark item = data.get(viewHolder.getBindingAdapterPosition());
        if (item.isItemTitle()) {
            // Header rows show only the creation date, in year-month-day form.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String date = formatter.format(item.getCreatedAt());
            viewHolder.sectionTitle.setText(date);
        } else {

            String siteLetter;
            byte[] iconByte = item.getIcon();

            // If the stored bytes cannot be decoded, decodeByteArray returns null and the image
            // view is left empty.
            if(iconByte != null && iconByte.length > 0){
                viewHolder.iconRelative.setVisibility(View.VISIBLE);
                viewHolder.noIconRelative.setVisibility(View.GONE);
                Bitmap bm = BitmapFactory.decodeByteArray(iconByte, 0, iconByte.length);
                viewHolder.icon.setImageBitmap(bm);
            } else {
                // The fallback letter is the title's first character, so the title must be
                // non-empty; an empty title throws StringIndexOutOfBoundsException.
                siteLetter = item.getTitle().substring(0,1);
                viewHolder.iconRelative.setVisibility(View.GONE);
                viewHolder.noIconRelative.setVisibility(View.VISIBLE);
                viewHolder.iconLetter.setText(siteLetter);
            }

            viewHolder.title.setText(item.getTitle());

            // Edit visibility is changed only when editable, because only then was the edit view
            // looked up. The checkbox is shown in editing mode and set from the model's checked
            // state.
            if (editing) {
                if (editable) {
                    viewHolder.edit.setVisibility(View.VISIBLE);
                }
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                if (!item.isItemTitle()) {
                    viewHolder.checkBox.setChecked(item.isChecked());
                }
            } else {
                if (editable) {
                    viewHolder.edit.setVisibility(View.GONE);
                }
                viewHolder.checkBox.setVisibility(View.GONE);
            }

            if (editable) {
                viewHolder.edit.setTag(viewHolder.getBindingAdapterPosition());
            }

            // Each change stores the new state at the holder's current position. It then counts
            // the checked items across the whole list, headers included, and posts that count;
            // with three items checked, the message carries 3.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    data.get(viewHolder.getBindingAdapterPosition()).setChecked(isChecked);
                    int n = 0;
                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i).isChecked()) {
                            n++;
                        }
                    }
                    EventBus.getDefault().post(new CheckItemMessage(n));
                }
            });
        }

        // The position is read when the click happens, not captured at bind time. The root view
        // normally does not have the bookmark_edit id, so this usually reports ITEM.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(listener == null){
                    return;
                }
                switch (v.getId()){

                    case R.id.bookmark_edit:
                        listener.onClick(v, ViewName.EDIT, viewHolder.getAdapterPosition());
                        break;
                    default:
                        listener.onClick(v, ViewName.ITEM, viewHolder.getAdapterPosition());
                }
            }
        });

        // The long click is always consumed by returning true, even when no listener is set.
        viewHolder.itemView.setOnLongClickListener((v) -> {
            if (longClickListener == null) {
                return true;
            }
            longClickListener.onClick(viewHolder.getAdapterPosition());
            return true;
        });

    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    /**
     * Holds the view fields for both row kinds. Only the fields looked up by the concrete subclass
     * are non-null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView sectionTitle;
        TextView title;
        ImageView icon;
        ImageView edit;
        TextView iconLetter;
        CheckBox checkBox;
        RelativeLayout iconRelative;
        RelativeLayout noIconRelative;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * The edit button is looked up and pointed at the adapter's onClick only when editable is true
     * at the time the holder is built.
     */
    public class ContentHolder extends ViewHolder {

        public ContentHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.bookmark_title);
            icon = itemView.findViewById(R.id.history_site_icon);
            checkBox = itemView.findViewById(R.id.checkbox);
            iconRelative = itemView.findViewById(R.id.icon_relative);
            noIconRelative = itemView.findViewById(R.id.no_icon_relative);
            iconLetter  = itemView.findViewById(R.id.icon_letter);
            if(editable){
                edit = itemView.findViewById(R.id.bookmark_edit);
                edit.setOnClickListener(BookmarkAdapter.this);
            }
        }
    }

    /**
     * Looks up only sectionTitle; all the other fields stay null for header rows.
     */
    public class TitleHolder extends ViewHolder {

        public TitleHolder(@NonNull View view) {
            super(view);
            sectionTitle = view.findViewById(R.id.section_title);
        }
    }
}
