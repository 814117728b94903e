/*
 * Renders PageItem entries as rows that hold either a block of text or an image, never both. An
 * item with null or empty content becomes an image, loaded by the shared ImageLoader from
 * Utils.getPageUrl of its area id and image name. Any other item shows its content as text,
 * colored according to font_type. Rows are recycled through the ViewHolder stored as the view's
 * tag.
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
import com.mc.danshen.domain.PageItem;
import com.mc.danshen.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class PageItemAdapter extends BaseAdapter{
	ViewHolder holder;
	LayoutInflater mInflater;
	List<PageItem> mData;
	Context mContext;
	ImageLoader imageLoader = ImageLoader.getInstance();
	public PageItemAdapter(Context context,List<PageItem> mList) {
		mInflater=LayoutInflater.from(context);
		mData=mList;
		mContext=context;
		// Initializes the shared ImageLoader singleton with a default configuration for this
		// context.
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
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_page,null);
			holder=new ViewHolder();
			holder.tvContent=(TextView) convertView.findViewById(R.id.tv_content);
			holder.hdBanner=(ImageView) convertView.findViewById(R.id.iv_image);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		PageItem pic= mData.get(position);
		// Both branches set the visibility of both views, so a recycled row can switch between
		// image mode and text mode.
		if(pic.getContent()==null || pic.getContent().equals("")){
			holder.tvContent.setVisibility(View.GONE);
			holder.hdBanner.setVisibility(View.VISIBLE);
			imageLoader.displayImage(Utils.getPageUrl(pic.getArea_id(),pic.getImg_name()),
					holder.hdBanner, DSApplication.options);
		}else{
			holder.tvContent.setVisibility(View.VISIBLE);
			holder.hdBanner.setVisibility(View.GONE);
			holder.tvContent.setText(pic.getContent());
			// A font_type of 1 selects the grey color; any other value selects grey_more.
			if(pic.getFont_type()==1){
				holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.grey));
			}else{
				holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.grey_more));
			}
				
		}
		
		return convertView;
	}
	static class ViewHolder{
		TextView tvContent;
		ImageView hdBanner;
	}
	
	
}
