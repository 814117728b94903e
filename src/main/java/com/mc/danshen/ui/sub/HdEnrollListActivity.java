/*
 * Lists the users enrolled in the activity given by the "hid" extra, loading them once in onCreate
 * and again on every pull-to-refresh. The fetched list replaces the contents of mList, which the
 * adapter shares, so clearing and refilling it before notifyDataSetChanged keeps the adapter in
 * step. The "is_owner" extra is handed to the adapter when it is built. Tapping a row opens that
 * user's profile.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.danshen.R;
import com.mc.danshen.adapter.HdEnrollAdapter;
import com.mc.danshen.domain.HdEnroll;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.ui.ProfileActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动报名用户列表
 */
public class HdEnrollListActivity extends BaseActivity {

	PullToRefreshListView  listView;
	List<HdEnroll> mList = new ArrayList<HdEnroll>();
	HdEnrollAdapter adapter;
	Context mContext;
	int hid = 0;
	int isOwner = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enroll_list);
		initView();
		initData();
	}
	
	private void initView(){
		mContext = this;
		hid = getIntent().getIntExtra("hid", 0);
		isOwner = getIntent().getIntExtra("is_owner", 0);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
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
				// 显示最后更新的时间
				refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);

				initData();
			}
		});
		// The adapter holds this same mList instance; assigning a new list object instead of
		// refilling it would leave the adapter showing stale rows.
		adapter = new HdEnrollAdapter(mContext, mList, isOwner);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions count the pull-to-refresh header, so position 1 is mList index 0.
				startActivity(new Intent(mContext, ProfileActivity.class).putExtra("p_uid", mList.get(position - 1).getUid()));
			}
			
		});
	}
	
	
	private void initData(){
		HttpRequest.getHdEnrollList(mContext, hid,  new AbstractHttpRequestCallBack<List<HdEnroll>>(
				mContext) {
			@Override
			public void onSuccess(List<HdEnroll> obj) {
				mList.clear();
				mList.addAll(obj);
				adapter.notifyDataSetChanged();
				// Ends the refresh spinner. It is reached only on success, as no failure handler
				// is overridden here.
				listView.onRefreshComplete();
			}
		});
	}
}
