/*
 * Feeds a list view with blocked users taken from the list given to setList. Each row shows the
 * nickname, the block time and an avatar that the shared ImageLoader loads asynchronously. Tapping
 * the avatar opens that user's ProfileActivity. setList must be given a non-null list before the
 * adapter is attached, because getCount and getView read it directly. Rows are recycled through a
 * holder stored as the view tag.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.BlackUser;
import com.mc.danshen.ui.ProfileActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class BlackUserAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Stays null until setList is called, and getCount dereferences it, so the list must be set
	 * before the view asks for a count.
	 */
	private List<BlackUser> list = null;
	ImageLoader imageLoader = ImageLoader.getInstance();

	public BlackUserAdapter(Context context) {
		this.context = context;
		// Initialises the process-wide ImageLoader singleton with default settings so displayImage
		// can be used in getView.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	public List<BlackUser> getList() {
		return list;
	}

	public void setList(List<BlackUser> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches the row's child views so that recycled rows skip the findViewById lookups.
	 */
	private class HolderView {
		TextView username;
		TextView btTime;
		CircularImageView userAvatar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holder;
		if (convertView == null) {
			holder = new HolderView();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_black_user, null);
			holder.username = (TextView) convertView
					.findViewById(R.id.username);
			holder.btTime = (TextView) convertView.findViewById(R.id.b_time);
			holder.userAvatar = (CircularImageView) convertView
					.findViewById(R.id.useravatar);
			convertView.setTag(holder);
		} else {
			holder = (HolderView) convertView.getTag();
		}
		// Declared final so the click listener captures the user of this position, not the user of
		// whatever row later reuses the view.
		final BlackUser user = list.get(position);
		holder.username.setText(user.getF_nickname());
		holder.btTime.setText(user.getB_time());
		imageLoader.displayImage(Utils.getAvatarUrl(user.getF_uid()),
					holder.userAvatar, DSApplication.options); 
		// A new listener is set on every bind, replacing the one left over from the previous use
		// of this recycled row.
		holder.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(context,ProfileActivity.class);
            	intent.putExtra("p_uid", user.getF_uid());
            	context.startActivity(intent);
            }
        });
		return convertView;
	}

}
