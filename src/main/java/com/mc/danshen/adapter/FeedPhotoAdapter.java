/*
 * Fills a grid or list with the thumbnails of one feed entry: the constructor fixes the entry id
 * and the picture count, getCount reports that count, and getView loads the thumbnail for each
 * slot through the shared image loader.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class FeedPhotoAdapter extends BaseAdapter {
	Context context;
	ImageLoader imageLoader = ImageLoader.getInstance();
	int img_count;
	int fid;

	public FeedPhotoAdapter(Context context, int id, int count) {
		this.context = context;
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		this.img_count = count;
		this.fid = id;
	}

	@Override
	public int getCount() {
		return img_count;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holder;
		// Recycled rows already carry their HolderView as tag, so the image view is looked up only
		// when a row is first inflated.
		if (convertView == null) {
			holder = new HolderView();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_feed_pic, null);
			holder.hdLogo = (ImageView) convertView.findViewById(R.id.item);
			convertView.setTag(holder);
		} else {
			holder = (HolderView) convertView.getTag();
		}
		// Positions start at 0 but the thumbnail index passed to the URL builder starts at 1, so
		// slot 0 asks for picture 1, and a count of 3 asks for pictures 1 to 3.
		imageLoader.displayImage(
				Utils.getFeedThumbUrl(fid, position + 1),
				holder.hdLogo, DSApplication.options);

		return convertView;
	}

	private class HolderView {
		ImageView hdLogo;
	}
}
