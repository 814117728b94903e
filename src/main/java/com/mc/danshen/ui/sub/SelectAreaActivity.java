/*
 * Shows areas under the parent id received in the "id" extra, loaded with a "type" of "area" and
 * refreshed by pulling the list. Tapping a row returns that area's id and name to the caller as
 * RESULT_OK and closes the screen.
 */
package com.mc.danshen.ui.sub;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.R;
import com.mc.danshen.adapter.SelectItemAdapter;
import com.mc.danshen.domain.SelectItem;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 区域选择界面
 * 
 */
public class SelectAreaActivity extends BaseActivity{
	
	Context mContext;
	PullToRefreshListView listView;
	ProgressDialog pd;
	TextView tvPageTitle;
	
	/**
	 * Backs the adapter, so it must change in place and then be followed by notifyDataSetChanged.
	 */
	List<SelectItem> mList = new ArrayList<SelectItem>();
	SelectItemAdapter adapter;
	
	int id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_item);
		initView();
		initData();
	}
	
	private void initView(){
		mContext = this;
		
		tvPageTitle = (TextView) findViewById(R.id.tv_page_title);
		tvPageTitle.setText(getResources().getString(R.string.select_area));
		// Missing extra gives 0, which is still sent as the parent id.
		id = getIntent().getIntExtra("id", 0);
		
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		
		adapter = new SelectItemAdapter(mContext, mList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent mIntent = new Intent(mContext, SelectCityActivity.class);
				// The pull-to-refresh list counts its header row as position 0, so the first area
				// is at position 1.
				mIntent.putExtra("area_id", mList.get(position-1).getId());
				mIntent.putExtra("area_name", mList.get(position-1).getName());
				
				// The intent's class plays no part; setResult only delivers its extras to the
				// caller.
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				initData();
			}
		});
	}
	
	private void initData(){
		RequestParams params = new RequestParams();
		params.put("type", "area");
		params.put("id", String.valueOf(id));
		
		HttpRequest.schoolList(mContext, params, new AbstractHttpRequestCallBack<List<SelectItem>>(mContext) {
			@Override
			public void onSuccess(List<SelectItem> t) {
				// Each load replaces the whole list rather than appending, so a refresh never
				// duplicates rows.
				mList.clear();
				listView.onRefreshComplete();
				
				mList.addAll(t);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(String msg) {
				// Ends the refresh spinner on failure as well, leaving the old rows shown.
				listView.onRefreshComplete();
			}
		});
	}
}
