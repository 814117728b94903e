/*
 * Renders an activity's picture feed, where each entry is either a text post or an image.
 * Non-empty content shows the text and hides the image; otherwise the image named by the entry is
 * loaded for that activity. Rows are reused through a ViewHolder kept in the view tag.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.HdPic;
import com.mc.danshen.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class HdPicAdapter extends BaseAdapter {
	List<HdPic> mData;
	LayoutInflater mInflater;
	Context mContext;
	/**
	 * Reassigned on each getView call to the holder of the row being bound.
	 */
	ViewHolder holder;
	ImageLoader imageLoader = ImageLoader.getInstance();

	static class ViewHolder {
		TextView tvContent;
		ImageView hdBanner;
	}

	public HdPicAdapter(Context context, List<HdPic> mList) {
		mInflater = LayoutInflater.from(context);
		mData = mList;
		mContext = context;
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {

			rowView = mInflater.inflate(R.layout.item_hd_pic, null);

			holder = new ViewHolder();
			holder.tvContent = (TextView) rowView.findViewById(R.id.tv_content);
			holder.hdBanner = (ImageView) rowView.findViewById(R.id.iv_image);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		HdPic pic = mData.get(position);

		// Both null and empty content count as no text, so such an entry falls through to the
		// image branch.
		if (pic.getContent() != null && !pic.getContent().equals("")) {
			holder.tvContent.setVisibility(View.VISIBLE);
			holder.hdBanner.setVisibility(View.GONE);
			holder.tvContent.setText(pic.getContent());
		} else {
			// Both views get an explicit visibility in each branch, since a recycled row may have
			// shown the other kind of entry.
			holder.tvContent.setVisibility(View.GONE);
			holder.hdBanner.setVisibility(View.VISIBLE);
			imageLoader.displayImage(
					Utils.getHdPicUrl(pic.getHid(), pic.getImg_name()),
					holder.hdBanner, DSApplication.options);
		}
		return rowView;
	}

}
