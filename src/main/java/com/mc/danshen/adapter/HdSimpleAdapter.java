/*
 * Supplies list rows for HdEnroll entries. Each row shows a title, a banner loaded asynchronously
 * by the shared ImageLoader from Utils.getHuodongUrl of the entry's hid, and a marker that is
 * visible only when is_on equals 1. Rows are recycled through the ViewHolder stored as the view's
 * tag, so getView binds every field again on each call.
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

public class HdSimpleAdapter extends BaseAdapter{
	ViewHolder holder;
	LayoutInflater mInflater;
	List<HdEnroll> mData;
	Context mContext;
	ImageLoader imageLoader = ImageLoader.getInstance();
	public HdSimpleAdapter(Context context,List<HdEnroll> mList) {
		mInflater=LayoutInflater.from(context);
		mData=mList;
		mContext=context;
		// Configures the process-wide ImageLoader singleton with a default configuration for this
		// context before any row asks for an image.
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
		// A new row is inflated and its child views are looked up only once; later calls get them
		// back from the tag.
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_hd_simple,null);
			holder=new ViewHolder();
			holder.title=(TextView) convertView.findViewById(R.id.hd_title);
			holder.hdBanner=(ImageView) convertView.findViewById(R.id.hd_banner);
			holder.ivMarker=(TextView)convertView.findViewById(R.id.tv_on);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		HdEnroll en = mData.get(position);
		holder.title.setText(mData.get(position).getTitle());
		imageLoader.displayImage(Utils.getHuodongUrl(mData.get(position).getHid()),
				holder.hdBanner, DSApplication.options);
		// Both branches set visibility, because a recycled row may still show the marker from its
		// previous entry.
		if(en.getIs_on()==1)
			holder.ivMarker.setVisibility(View.VISIBLE);
		else
			holder.ivMarker.setVisibility(View.GONE);
		return convertView;
	}
	static class ViewHolder{
		TextView title;
		ImageView hdBanner;
		TextView ivMarker;
	}
	
	
}
