/*
 * Shows up to six member avatars for an activity, taken from a comma-separated string of user ids
 * set through setUids.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class HdMemberAdapter extends BaseAdapter {
	ImageLoader imageLoader = ImageLoader.getInstance();
	Context mContext;
	String[] uids = new String[]{};

	public HdMemberAdapter(Context context) {
		mContext = context;
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	@Override
	public int getCount() {
		// Caps the count at six: ten ids give 6 cells, and four ids give 4.
		return uids.length <= 6 ? uids.length : 6;
	}

	/**
	 * An empty string leaves the current array as it is instead of clearing it; the method does
	 * not refresh the view itself.
	 */
	public void setUids(String uidStr) {
		if (!uidStr.equals("")) {
			uids = uidStr.split(",");
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 每一项返回的View
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.item_hdetail_member, null);
		CircularImageView avatar = (CircularImageView) view
				.findViewById(R.id.avatar);
		// Every id must be a decimal integer, since it is parsed with Integer.valueOf before the
		// avatar URL is built.
		imageLoader.displayImage(
				Utils.getAvatarUrl(Integer.valueOf(uids[position])), avatar,
				DSApplication.options);
		return view;
	}

}
