/*
 * Lists ContactUser entries, each with a nickname, a circular avatar and an invite button whose
 * state depends on the already-invited ids given through setUids. Tapping an active invite button
 * passes the row position to the DialogListener as a string. Tapping the avatar opens
 * ProfileActivity for that user. getView reads the stored ids on every bind, so a change shows
 * only once rows are drawn again.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.ContactUser;
import com.mc.danshen.ui.ProfileActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CircularImageView;
import com.mc.danshen.widget.DialogListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class InviteAdapter extends BaseAdapter{
	DialogListener listener;
	private Context context;
	private List<ContactUser> list = null;
	/**
	 * Holds the invited ids as strings; it stays empty until setUids receives a non-empty value.
	 */
	String[] uids={};
	public InviteAdapter(Context context,List<ContactUser> list,DialogListener listener){
		this.context = context;
		this.list = list;
		this.listener=listener;
	}

	/**
	 * Splits a comma-separated id list, so "3,17" becomes {"3","17"}. An empty string leaves the
	 * previous ids in place, and a null argument throws NullPointerException.
	 */
	public void setUids(String uidStr){
 		if(!uidStr.equals("")){
	 		uids = uidStr.split(",");
		}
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

	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HolderView holder;
		if(convertView==null){
			holder=new HolderView();
			convertView=LayoutInflater.from(context).inflate(R.layout.item_invite,null);
			holder.username=(TextView) convertView.findViewById(R.id.username);
			holder.btnInvite=(TextView) convertView.findViewById(R.id.btn_invite);
			holder.userAvatar=(CircularImageView) convertView.findViewById(R.id.useravatar);
			convertView.setTag(holder);
		}else{
			holder=(HolderView) convertView.getTag();
		}
		final ContactUser user=list.get(position);
		holder.username.setText(user.getF_nickname());
		// Already-invited users get a grey, non-clickable button. Everyone else gets a yellow
		// button whose click passes the position to the listener, so position 4 is sent as "4".
		if(isInvite(user.getF_uid())){
			holder.btnInvite.setBackgroundResource(R.drawable.btn_full_grey);
			holder.btnInvite.setClickable(false);
		}else{
			holder.btnInvite.setClickable(true);
			holder.btnInvite.setBackgroundResource(R.drawable.btn_full_yellow);
			holder.btnInvite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.showDialog(position+"");
					
				}
			});
		}
		ImageLoader.getInstance().displayImage(Utils.getAvatarUrl(user.getF_uid()), holder.userAvatar, DSApplication.options);
		holder.userAvatar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context, ProfileActivity.class);
				intent.putExtra("p_uid", user.getF_uid());
				context.startActivity(intent);
			}});
		return convertView;
	}
	
	/**
	 * Parses each stored id with Integer.valueOf and compares it to uid, scanning every entry.
	 * With ids {"3","17"} and uid 17 the result is true; a non-numeric entry throws
	 * NumberFormatException.
	 */
	private boolean isInvite(int uid){
		boolean flag=false;
		if(uids.length>0){
			for(int i=0;i<uids.length;i++){
				if(Integer.valueOf(uids[i])==uid)flag=true;
			}
			return flag;
		}else
			return flag;
	}

	private class HolderView{
		TextView username;
		TextView btnInvite;
		CircularImageView userAvatar;
	}
}
