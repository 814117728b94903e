/*
 * Renders the activity index list. Each row shows the banner image, the title, a today or tomorrow
 * marker, the time label with the address, the price for the logged-in user's gender, and an ended
 * label. getView reads each item through getItem, which here returns the Huodong itself, and
 * reuses rows through a tagged ViewHolder.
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
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class HdIndexAdapter extends BaseAdapter {
	List<Huodong> mData;
	LayoutInflater mInflater;
	Context mContext;
	ViewHolder holder;
	ImageLoader imageLoader = ImageLoader.getInstance();
	UserInfo loginInfo;

	static class ViewHolder {
		TextView tvTitle;
		TextView tvPrice;
		TextView tvDes;
		ImageView ivMarker;
		ImageView hdBanner;
		TextView tvEnd;
	}

	public HdIndexAdapter(Context context, List<Huodong> mList) {
		mInflater = LayoutInflater.from(context);
		mData = mList;
		mContext = context;
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// The logged-in user is read once here; getView uses its gender to pick which price to
		// show.
		loginInfo = DSApplication.getInstance().getUserInfo();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Huodong getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {

			rowView = mInflater.inflate(R.layout.item_huodong, null);

			holder = new ViewHolder();
			holder.hdBanner = (ImageView) rowView.findViewById(R.id.hd_banner);
			holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
			holder.tvPrice = (TextView) rowView.findViewById(R.id.tv_price);
			holder.tvDes = (TextView) rowView.findViewById(R.id.tv_des);
			holder.ivMarker = (ImageView) rowView.findViewById(R.id.iv_marker);
			holder.tvEnd = (TextView) rowView.findViewById(R.id.tv_end);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		Huodong item = getItem(position);

		imageLoader.displayImage(Utils.getHuodongUrl(item.getHid()),
				holder.hdBanner, DSApplication.options);
		holder.tvTitle.setText(item.getTitle());

		// The marker depends on an exact match of the time label: 今天 (today) and 明天 (tomorrow)
		// each get their own icon, and any other label hides the marker.
		if (item.getTime_abbr().equals("今天")) {
			holder.ivMarker.setVisibility(View.VISIBLE);
			holder.ivMarker.setImageResource(R.drawable.icon_hd_today);
		} else if (item.getTime_abbr().equals("明天")) {
			holder.ivMarker.setVisibility(View.VISIBLE);
			holder.ivMarker.setImageResource(R.drawable.icon_hd_tomorrow);
		} else {
			holder.ivMarker.setVisibility(View.GONE);
		}

		holder.tvDes.setText(item.getTime_abbr() + "   "
				+ item.getInfo_address());
		// Gender 1 shows the boys' price and every other value shows the girls' price; for
		// example, a price_boy of 30 gives "￥30".
		if (loginInfo.getGender() == 1) {
			holder.tvPrice.setText("￥" + item.getPrice_boy());
		} else {
			holder.tvPrice.setText("￥" + item.getPrice_girl());
		}

		// Only an is_on value of 1 hides the ended label; any other value shows it.
		if (item.getIs_on() == 1) {
			holder.tvEnd.setVisibility(View.GONE);
		} else {
			holder.tvEnd.setVisibility(View.VISIBLE);
		}

		return rowView;
	}

}
