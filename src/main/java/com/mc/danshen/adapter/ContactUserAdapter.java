/*
 * Binds a caller-owned list of ContactUser to rows, one row per element in list order. The list is
 * held by reference, so the caller edits it and then calls notifyDataSetChanged to refresh. A null
 * list fails in getCount.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.ContactUser;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Rows of the follow and fan lists: avatar and nickname. A tap on the row is the list's.
 */
public class ContactUserAdapter extends BaseAdapter{
	private Context context;
	private List<ContactUser> list = null;

	public ContactUserAdapter(Context context,List<ContactUser> list){
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// No item is exposed, so a click handler must index its own list with the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HolderView holder;
		// A recycled row already carries its holder in the tag, so the view lookups run once per
		// inflated row.
		if(convertView==null){
			holder=new HolderView();
			convertView=LayoutInflater.from(context).inflate(R.layout.item_contact_user,null);
			holder.username=(TextView) convertView.findViewById(R.id.username);
			holder.userAvatar=(CircularImageView) convertView.findViewById(R.id.useravatar);
			convertView.setTag(holder);
		}else{
			holder=(HolderView) convertView.getTag();
		}
		ContactUser user=list.get(position);
		holder.username.setText(user.getF_nickname());
		// The avatar URL is built from the uid, and the shared options show the placeholder until
		// the image loads.
		ImageLoader.getInstance().displayImage(Utils.getAvatarUrl(user.getF_uid()), holder.userAvatar, DSApplication.options);
		return convertView;
	}

	private class HolderView{
		TextView username;
		CircularImageView userAvatar;
	}
}
