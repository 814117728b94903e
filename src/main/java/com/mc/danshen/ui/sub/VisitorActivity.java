/*
 * Lists the users who visited the current user's profile, reloading the whole list on create and
 * on each pull-to-refresh. initData replaces mList, which the adapter shares, and then zeroes the
 * new-visit count in the application's stored user info. Tapping a row opens that visitor's
 * profile. There is no paging; reaching the end of a 50-entry list only shows a notice.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.VisitorAdapter;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.domain.Visitor;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.ui.ProfileActivity;
import com.mc.danshen.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class VisitorActivity extends BaseActivity {

	Context mContext;
	UserInfo loginInfo;

	List<Visitor> mList = new ArrayList<Visitor>();
	PullToRefreshListView listView;
	VisitorAdapter adapter;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_visitor);
		initView();
		initData();
	}

	private void initView() {
		mContext = this;

		listView = (PullToRefreshListView) findViewById(R.id.listView);
		adapter = new VisitorAdapter(mContext, mList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position includes the pull-to-refresh header row
				startActivity(new Intent(mContext, ProfileActivity.class).putExtra("p_uid", mList.get(position - 1).getV_uid()));
			}
		});
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Reuses initData; its reply clears the old list first, so a refresh never
				// duplicates entries.
				initData();
			}
		});

		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			public void onLastItemVisible() {
				// At exactly 50 entries the visit_max notice is shown instead of loading more; any
				// other size, such as 49 or 51, shows nothing.
				if (mList.size() == 50)
					Utils.showToast(mContext, getString(R.string.visit_max));
			}
		});
	}

	private void initData() {
		HttpRequest.getVisitorList(mContext, new AbstractHttpRequestCallBack<List<Visitor>>(mContext) {
			@Override
			public void onSuccess(List<Visitor> hdTrans) {
				// Clearing before adding leaves only the latest reply in the list.
				mList.clear();
				mList.addAll(hdTrans);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				loginInfo = DSApplication.getInstance().getUserInfo();
				// The counter is reset only after the list has loaded, and the user info is
				// written back only when the count was above zero.
				if (loginInfo.getNew_visit_num() > 0) {
					loginInfo.setNew_visit_num(0);
					DSApplication.getInstance().setUserInfo(loginInfo);
				}
			}

			@Override
			public void onFailure(String error) {
				// On failure the old list stays and only the refresh spinner is stopped.
				listView.onRefreshComplete();
			}
		});
	}
}
