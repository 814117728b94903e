/*
 * Shows a pull-to-refresh list of page items whose kind comes from the type extra of the starting
 * intent. initData sends that type to the server and, on success, replaces the whole list, so
 * every refresh reloads from scratch with no paging.
 */
package com.mc.danshen.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.R;
import com.mc.danshen.adapter.PageItemAdapter;
import com.mc.danshen.domain.PageItem;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class PageActivity extends BaseActivity {
	Context mContext;

	PullToRefreshListView listView;
	PageItemAdapter adapter;
	TextView tvPageTitle;

	List<PageItem> mList = new ArrayList<PageItem>();
	int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_page);

		initView();
		initData();
	}

	private void initView() {
		mContext = this;
		// A missing extra gives type 0; MyActivity's team row passes 2.
		type = getIntent().getIntExtra("type", 0);

		tvPageTitle = (TextView) findViewById(R.id.tv_page_title);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Refresh repeats the initial request with the type read in initView.
				initData();
			}
		});

		adapter = new PageItemAdapter(mContext, mList);
		listView.setAdapter(adapter);
	}

	private void initData() {
		RequestParams params = new RequestParams();
		params.put("type", String.valueOf(type));

		HttpRequest.getPageList(mContext, params,
				new AbstractHttpRequestCallBack<List<PageItem>>(mContext) {
					@Override
					public void onSuccess(List<PageItem> pageItems) {
						// Clearing before adding means each reply fully replaces the shown items,
						// even when it is empty.
						mList.clear();
						mList.addAll(pageItems);
						adapter.notifyDataSetChanged();

						// Also called after the first load, when no refresh is running.
						listView.onRefreshComplete();
					}

					@Override
					public void onFailure(String errorMsg) {
						// The base callback's failure handling runs first, then the refresh
						// animation stops so the list does not stay in its loading state.
						super.onFailure(errorMsg);
						listView.onRefreshComplete();
					}
				});

	}
}
