/*
 * Renders the list of people enrolled in an activity: each row shows the enrollee's avatar,
 * nickname, gender icon, school with entry year, and a verified marker. When the adapter is built
 * with owner set to 1, rows also show the enrollment time and a call button that opens the phone
 * dialer with the enrollee's number. Rows are recycled through a tag-stored ViewHolder, so every
 * visibility is set on both branches to clear what a previous row left behind.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.mc.danshen.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class HdEnrollAdapter extends BaseAdapter {
	List<HdEnroll> mData;
	LayoutInflater mInflater;
	Context mContext;
	/**
	 * Shared field reassigned on every getView call; it only holds the holder of the row currently
	 * being bound.
	 */
	ViewHolder holder;
	ImageLoader imageLoader = ImageLoader.getInstance();
	int isOwner;
	
	static class ViewHolder {
		CircularImageView avatar;
		TextView tvName;
		TextView btnTel;
		ImageView iconGender;
		TextView tvDes;
		TextView btnVerify;
		TextView tvTime;
	}
	
	public HdEnrollAdapter(Context context, List<HdEnroll> mList, int owner){
		mInflater = LayoutInflater.from(context);
		mData = mList;
		mContext = context;
		isOwner = owner;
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
			
			rowView = mInflater.inflate(R.layout.item_hd_enroll, null);
			holder = new ViewHolder();
			holder.avatar = (CircularImageView) rowView.findViewById(R.id.avatar);
			holder.tvName = (TextView) rowView.findViewById(R.id.tv_nickname);
			holder.btnTel = (TextView) rowView.findViewById(R.id.btn_tel);
			holder.iconGender = (ImageView) rowView.findViewById(R.id.iv_gender);
			holder.tvDes = (TextView) rowView.findViewById(R.id.tv_des);
			holder.btnVerify = (TextView) rowView.findViewById(R.id.btn_verify);
			holder.tvTime = (TextView) rowView.findViewById(R.id.tv_time);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		HdEnroll en = mData.get(position);
		
		imageLoader.displayImage(Utils.getAvatarUrl(en.getUid()), holder.avatar, DSApplication.options);
		holder.tvName.setText(en.getNickname());
		if(mData.get(position).getGender() == 1){
			holder.iconGender.setImageResource(R.drawable.icon_item_male);
		} else {
			holder.iconGender.setImageResource(R.drawable.icon_item_female);
		}
		
		// The year gets the suffix 级, so an entry year of 2014 is shown as "2014级" after the
		// school name.
		holder.tvDes.setText(en.getSchool_name()+" "+ en.getRuxue_year()+"级");
		// Only the value 1 counts as owner; any other value hides the call button and the time.
		if(isOwner == 1){
			holder.btnTel.setVisibility(View.VISIBLE);
			holder.tvTime.setVisibility(View.VISIBLE);
			holder.tvTime.setText(Utils.transTime(en.getEnroll_time()));
		}else{
			holder.btnTel.setVisibility(View.GONE);
			holder.tvTime.setVisibility(View.GONE);
		}
		
		if(en.getStatus() == 1){
			holder.btnVerify.setVisibility(View.VISIBLE);
		}else{
			holder.btnVerify.setVisibility(View.GONE);
		}
		
		// The listener is replaced on each bind, so a recycled row dials the number for the
		// position it now shows. ACTION_DIAL only fills in the dialer and does not place the call.
		holder.btnTel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					Uri data = Uri.parse("tel:" + mData.get(position).getTelphone());
					intent.setData(data);
					 mContext.startActivity(intent);
				}
		});

		return rowView;
	}

}
