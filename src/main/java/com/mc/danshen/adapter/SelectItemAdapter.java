/*
 * Binds a caller-owned list of SelectItem to text rows in list order. The list is held by
 * reference, so the caller updates it and then calls notifyDataSetChanged.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.danshen.R;
import com.mc.danshen.domain.SelectItem;

import java.util.List;

/**
 * Rows of a province, city, area or school picker: the item's name.
 */
public class SelectItemAdapter extends BaseAdapter{
	private Context context;
	private List<SelectItem> list = null;

	public SelectItemAdapter(Context context,List<SelectItem> list){
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// No item is exposed; a selection handler reads list.get(position) from its own list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HolderView holder;
		// The holder kept in the tag spares the findViewById call when the list recycles a row.
		if(convertView==null){
			holder=new HolderView();
			convertView=LayoutInflater.from(context).inflate(R.layout.item_select,null);
			holder.name=(TextView) convertView.findViewById(R.id.node_name);
			convertView.setTag(holder);
		}else{
			holder=(HolderView) convertView.getTag();
		}
		holder.name.setText(list.get(position).getName());
		return convertView;
	}

	private class HolderView{
		TextView name;
	}
}
