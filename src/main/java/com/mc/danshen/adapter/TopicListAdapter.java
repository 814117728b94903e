/*
 * Lists Topic entries as '#title#' rows, except the last position, which shows a fixed add-topic
 * label whatever that entry's title is.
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

public class TopicListAdapter extends BaseAdapter{
	ViewHolder holder;
	LayoutInflater mInflater;
	List<Topic> mData;

	Context mContext;

	public TopicListAdapter(Context context,List<Topic> mList) {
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
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_select,null);
			holder=new ViewHolder();
			holder.tvName=(TextView) convertView.findViewById(R.id.node_name);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}

		// With three entries, positions 0 and 1 show "#title#" and position 2 shows the add-topic
		// label, so the last entry's title is never displayed.
		if((position+1)==mData.size()){
			holder.tvName.setText("+ 添加话题");
		}else{
			holder.tvName.setText("#"+mData.get(position).getTitle()+"#");
		}
		return convertView;
	}

	static class ViewHolder{
		TextView tvName;
	}

}
