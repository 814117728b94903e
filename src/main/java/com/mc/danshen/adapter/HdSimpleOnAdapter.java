/*
 * Supplies list rows for HdEnroll entries using the item_hd_simple_on layout. Each row shows the
 * entry title and a banner that the shared ImageLoader loads asynchronously from
 * Utils.getHuodongUrl of the entry's hid, with DSApplication.options as the display options.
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
import com.mc.danshen.domain.HdEnroll;
import com.mc.danshen.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class HdSimpleOnAdapter extends BaseAdapter{
	ViewHolder holder;
	LayoutInflater mInflater;
	List<HdEnroll> mData;
	Context mContext;
	ImageLoader imageLoader = ImageLoader.getInstance();
	public HdSimpleOnAdapter(Context context,List<HdEnroll> mList) {
		mInflater=LayoutInflater.from(context);
		mData=mList;
		mContext=context;
		// Initializes the shared ImageLoader singleton with a default configuration for this
		// context so that banners can load.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	};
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are inflated and cached in a ViewHolder only when no recycled row is
		// supplied; otherwise the holder comes back from the tag.
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_hd_simple_on,null);
			holder=new ViewHolder();
			holder.title=(TextView) convertView.findViewById(R.id.hd_title);
			holder.hdBanner=(ImageView) convertView.findViewById(R.id.hd_banner);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		HdEnroll enroll = mData.get(position);
		holder.title.setText(mData.get(position).getTitle());
		imageLoader.displayImage(Utils.getHuodongUrl(mData.get(position).getHid()),
				holder.hdBanner, DSApplication.options);
		return convertView;
	}
	static class ViewHolder{
		TextView title;
		ImageView hdBanner;
	}
}
