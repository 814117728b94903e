/*
 * Binds a caller-owned Topic list to rows in list order. It is held by reference, so edits show
 * after notifyDataSetChanged.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.danshen.R;
import com.mc.danshen.domain.Topic;

import java.util.List;

/**
 * Topic rows of the publish dialog: "#title#".
 */
public class TopicPopAdapter extends BaseAdapter{
	private Context context;
	private List<Topic> list = null;

	public TopicPopAdapter(Context context,List<Topic> list){
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null, so callers find the picked topic by position in their own list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HolderView holder;
		// Rows are inflated once and then reused through the holder stored in the tag.
		if(convertView==null){
			holder=new HolderView();
			convertView=LayoutInflater.from(context).inflate(R.layout.item_topic_pop,null);
			holder.title=(TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(holder);
		}else{
			holder=(HolderView) convertView.getTag();
		}
		// Concatenation wraps the title: a title of "exam" shows "#exam#", and a null title shows
		// "#null#".
		holder.title.setText("#"+list.get(position).getTitle()+"#");
		return convertView;
	}

	private class HolderView{
		TextView title;
	}
}
