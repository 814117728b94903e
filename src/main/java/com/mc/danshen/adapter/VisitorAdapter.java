/*
 * Binds a caller-owned Visitor list to rows in list order. Each row shows the nickname, a time
 * text from Utils.transTime and an avatar loaded asynchronously from a URL built from the
 * visitor's uid. The list is held by reference, so the caller edits it and then calls
 * notifyDataSetChanged.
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
import com.mc.danshen.domain.Visitor;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Rows of "who visited me": avatar, nickname and when the visit was. A tap on the row is the list's.
 */
public class VisitorAdapter extends BaseAdapter{
	private Context context;
	private List<Visitor> list = null;

	public VisitorAdapter(Context context,List<Visitor> list){
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null here and id 0 for every row, so click handlers index their own list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HolderView holder;
		// A new row is inflated and its three views are cached in a holder; recycled rows reuse
		// that holder.
		if(convertView==null){
			holder=new HolderView();
			convertView=LayoutInflater.from(context).inflate(R.layout.item_visitor,null);
			holder.username=(TextView) convertView.findViewById(R.id.username);
			holder.tvTime=(TextView) convertView.findViewById(R.id.tv_time);
			holder.userAvatar=(CircularImageView) convertView.findViewById(R.id.useravatar);
			convertView.setTag(holder);
		}else{
			holder=(HolderView) convertView.getTag();
		}
		Visitor visitor=list.get(position);
		holder.username.setText(visitor.getV_nickname());
		holder.tvTime.setText(Utils.transTime(visitor.getVisit_time()));
		// The placeholder from DSApplication.options shows until the download finishes, and also
		// when it fails.
		ImageLoader.getInstance().displayImage(Utils.getAvatarUrl(visitor.getV_uid()), holder.userAvatar, DSApplication.options);
		return convertView;
	}

	private class HolderView{
		TextView username;
		TextView tvTime;
		CircularImageView userAvatar;
	}
}
