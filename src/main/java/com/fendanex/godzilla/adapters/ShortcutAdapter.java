/*
 * Shows saved shortcuts as a grid of tiles, each with an icon decoded from stored bytes, a title,
 * an optional delete badge and a day or night rounded background. The screen switches delete mode
 * with setShowDelete and must then refresh the grid. Tapping a badge passes the tile's position to
 * the listener given through setOnItemDeleteClickListener. Tiles flagged as the add button, like
 * the one ShortcutController.queryAllWithAdd appends, are bound like the others but never get a
 * badge.
 */
package com.fendanex.godzilla.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendanex.godzilla.R;
import com.fendanex.godzilla.models.Shortcut;
import com.fendanex.godzilla.utils.Utils;

import java.util.List;

public class ShortcutAdapter extends BaseAdapter {
	private Context mContext;
	private List<Shortcut> shortcuts;
	/**
	 * Delete mode is off until setShowDelete(true); getView unboxes this Boolean, so it must not
	 * be set to null.
	 */
	private Boolean showDelete = false;
	private onItemDeleteListener mOnItemDeleteListener;
	private SharedPreferences sp;
	public ShortcutAdapter(Context mContext, List<Shortcut> shortcuts) {
		this.mContext = mContext;
		this.shortcuts = shortcuts;
		this.sp = mContext.getSharedPreferences(mContext.getString(R.string.pref_file_name),Context.MODE_PRIVATE);
	}
	@Override
	public int getCount() {
		return shortcuts.size();
	}

	@Override
	public Object getItem(int position) {
		return shortcuts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable across removals.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			convertView = layoutInflater.inflate(R.layout.sites_grid_item,
					parent, false);
			holder = new ViewHolder();
			holder.imgDelete = convertView
					.findViewById(R.id.delete_site);
			holder.imgSiteIcon = convertView
					.findViewById(R.id.site_icon);
			holder.txtSiteName = convertView.findViewById(R.id.site_name);
			holder.siteFrame=convertView.findViewById(R.id.site_frame);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Visibility is set both ways on every bind, because a recycled cell keeps the state of
		// its last item. The add tile never shows a badge.
		if (showDelete && !shortcuts.get(position).getAddBtn()) {
			holder.imgDelete.setVisibility(View.VISIBLE);
		} else {
			holder.imgDelete.setVisibility(View.GONE);
		}
		// A fresh listener is set on every bind so that a recycled badge reports the position it
		// now shows. The delete listener must be set before any badge is tapped, because it is
		// called without a check.
		holder.imgDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnItemDeleteListener.onDeleteClick(position);
			}
		});
		holder.txtSiteName.setText(shortcuts.get(position).getTitle());

		if(shortcuts.get(position).getIcon()!=null)
		{
			// Icons are kept as bytes and decoded to a bitmap on every bind.
			holder.imgSiteIcon.setImageBitmap(Utils.Bytes2Bitmap(shortcuts.get(position).getIcon()));
		}

		// The theme is read on each bind, so tiles follow a day or night switch once the grid is
		// redrawn.
		boolean isNightMode = Utils.isNightMode(mContext);
		if (isNightMode) {
			holder.siteFrame.setBackgroundResource(R.drawable.rounded_square_night);
		}
		else {
			holder.siteFrame.setBackgroundResource(R.drawable.rounded_square);
		}

		return convertView;
	}

	/**
	 * Only stores the flag; the caller must refresh the adapter for the badges to appear or hide.
	 */
	public void setShowDelete(Boolean show){
		this.showDelete = show;
	}

	public Boolean getShowDelete() {
		return showDelete;
	}

	private class ViewHolder {
		ImageView imgDelete;
		ImageView imgSiteIcon;
		TextView txtSiteName;
		FrameLayout siteFrame;
	}
	/**
	 * set item click event listener callback
	 */
	public void setOnItemDeleteClickListener(onItemDeleteListener mOnItemDeleteListener){
		this.mOnItemDeleteListener = mOnItemDeleteListener;
	}
	/**
	 * item delete listener
	 */
	public interface onItemDeleteListener{
		/**
		 * delete click callback
		 */
		void onDeleteClick(int position);
	}
}
