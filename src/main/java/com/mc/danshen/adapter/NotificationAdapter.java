/*
 * Shows each Notification as a row with its description, a formatted time, the sender's nickname
 * and an avatar that opens ProfileActivity for the sender. Below that, at most one of two optional
 * blocks appears. One is an activity block with a title and a thumbnail that opens
 * HdDetailActivity with the hid. The other is a topic block showing the topic name wrapped in '#'.
 * The redirect and type fields decide which block each row gets, and rows are recycled through the
 * ViewHolder kept in the view's tag.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.Notification;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.ui.ProfileActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NotificationAdapter extends BaseAdapter{
	ViewHolder holder;
	LayoutInflater mInflater;
	List<Notification> mData;
	Context mContext;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Redirect value that selects the activity block; it is checked before the type field.
	 */
	private static final int REDIRECT_HUODONG=3;
	
	private static final int TYPE_HUODONG_INVITE=4;
	/**
	 * Type values for which the topic block is shown.
	 */
	private static final int TYPE_TOPIC_INVITE=5;
	private static final int TYPE_TOPIC_INVITE_BACK=6;

	public NotificationAdapter(Context context,List<Notification> mList) {
		mInflater=LayoutInflater.from(context);
		mData=mList;
		mContext=context;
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_notification, null);
			holder = new ViewHolder();
			holder.notiDes = (TextView) convertView.findViewById(R.id.noti_des);
			holder.notiTime = (TextView) convertView
					.findViewById(R.id.noti_time);
			holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
			holder.memberName=(TextView) convertView.findViewById(R.id.member_name);
			holder.tvHdTitle=(TextView) convertView.findViewById(R.id.tv_hd_title);
			holder.tvTopicName=(TextView)convertView.findViewById(R.id.tv_topic_name);
			holder.topicConWrap=(LinearLayout)convertView.findViewById(R.id.topic_con_wrap);
			holder.hdConWrap=(RelativeLayout) convertView.findViewById(R.id.hd_con_wrap);
			holder.hdBanner=(ImageView)convertView.findViewById(R.id.hd_banner);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Notification noti = mData.get(position);
		holder.notiDes.setText(noti.getNoti_des());
		// The time text comes from Utils.transTime applied to the raw noti_time value.
		holder.notiTime.setText(Utils.transTime(noti.getNoti_time()));
		imageLoader.displayImage(Utils.getAvatarUrl(noti.getF_uid()),
				holder.avatar,DSApplication.options);
		
		holder.memberName.setText(noti.getF_nickname());
		
		holder.avatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext,ProfileActivity.class).putExtra("p_uid", noti.getF_uid()));
			}
		});
		// Redirect takes precedence: a notification with redirect 3 and type 5 shows the activity
		// block, not the topic block. Every branch sets the visibility of both containers, so a
		// recycled row never keeps the previous row's block.
		if (noti.getRedirect() == REDIRECT_HUODONG) {
			holder.hdConWrap.setVisibility(View.VISIBLE);
			holder.topicConWrap
					.setVisibility(View.GONE);
			holder.tvHdTitle.setText(noti.getHd_title());
			imageLoader.displayImage(Utils.getHuodongThumbUrl(noti.getHid()),
					holder.hdBanner, DSApplication.options);
			// The click listener is attached only in this branch; a recycled row keeps it, but the
			// other branches hide the container.
			holder.hdConWrap.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mContext.startActivity(new Intent(mContext,
							HdDetailActivity.class).putExtra("hid",noti.getHid()));
				}});
		}else if(noti.getType()==TYPE_TOPIC_INVITE || noti.getType()==TYPE_TOPIC_INVITE_BACK){
			holder.hdConWrap.setVisibility(View.GONE);
			holder.topicConWrap
					.setVisibility(View.VISIBLE);
			// A topic named x is shown as "#x#".
			holder.tvTopicName.setText("#"+noti.getTopic_name()+"#");
		}else{
			holder.hdConWrap.setVisibility(View.GONE);
			holder.topicConWrap
					.setVisibility(View.GONE);

		}
		
		return convertView;

	}

	static class ViewHolder{
		TextView notiDes;
		TextView notiTime;
		CircularImageView avatar;
		TextView memberName;
		TextView tvHdTitle;
		RelativeLayout hdConWrap;
		ImageView hdBanner;
		TextView tvTopicName;
		LinearLayout topicConWrap;
	}
}
