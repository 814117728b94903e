/*
 * Lists TradeLog entries as rows with a description, a time formatted by Utils.transTime and a
 * signed, colored amount. Rows are recycled through the HolderView stored as the view's tag, so
 * each bind sets the text and color again.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.danshen.R;
import com.mc.danshen.domain.TradeLog;
import com.mc.danshen.utils.Utils;

import java.util.List;

public class TradeLogAdapter extends BaseAdapter{
	private Context context;
	private List<TradeLog> list = null;
	
	public TradeLogAdapter(Context context,List<TradeLog> ls){
		this.context=context;
		list = ls;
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
			convertView=LayoutInflater.from(context).inflate(R.layout.item_trade_log,null);
			holder.tvDes=(TextView) convertView.findViewById(R.id.tv_des);
			holder.tvTime=(TextView) convertView.findViewById(R.id.tv_time);
			holder.tvMoney=(TextView) convertView.findViewById(R.id.tv_money);
			convertView.setTag(holder);
		}else{
			holder=(HolderView) convertView.getTag();
		}
		TradeLog log=list.get(position);
		holder.tvTime.setText(Utils.transTime(log.getTrade_time()));
		// An ischarge of 1 shows the amount with a leading '+' in yellow; any other value shows it
		// with a leading '-' in green. A charge of 20 displays as "+" followed by
		// String.valueOf(20). Both branches reset the color because recycled rows keep the
		// previous one.
		if(log.getIscharge()==1){
			holder.tvMoney.setText("+"+String.valueOf(log.getMoney()));
			holder.tvMoney.setTextColor(context.getResources().getColor(R.color.yellow));
		}else{
			holder.tvMoney.setText("-"+String.valueOf(log.getMoney()));
			holder.tvMoney.setTextColor(context.getResources().getColor(R.color.green));
		}
		holder.tvDes.setText(log.getDescription());
		return convertView;
	}

	private class HolderView{
		TextView tvDes;
		TextView tvTime;
		TextView tvMoney;
	}
}
