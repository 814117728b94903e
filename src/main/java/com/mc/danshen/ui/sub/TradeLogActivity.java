/*
 * Shows a paged trade log with pull-to-refresh and load-more. The last_tid cursor picks the page:
 * 0 asks for the first page, and otherwise the tid of the last loaded entry is sent. Replies are
 * appended to mList, which the adapter shares. isMore stops paging after an empty page, and
 * isLoading blocks a second request while one is in flight. A first-page load shows a progress
 * dialog, and later pages show a footer row, which both callbacks remove.
 */
package com.mc.danshen.ui.sub;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.mc.danshen.R;
import com.mc.danshen.adapter.TradeLogAdapter;
import com.mc.danshen.domain.TradeLog;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class TradeLogActivity extends BaseActivity {

	PullToRefreshListView listView;
	TradeLogAdapter adapter;
	List<TradeLog> mList = new ArrayList<TradeLog>();
	Context mContext;
	ProgressDialog pd;

	/**
	 * 0 means the first page; each load-more sets it to the tid of the last item in mList.
	 */
	int last_tid = 0;
	boolean isMore = true, isLoading = false;
	View footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade_log);
		initView();
		initData();
	}

	private void initView() {
		mContext = this;
		footer = getLayoutInflater().inflate(R.layout.footer_loading, null);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		adapter = new TradeLogAdapter(mContext, mList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Resetting the cursor makes initData treat the refresh as a first-page load.
				last_tid = 0;
				initData();
			}
		});
		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			public void onLastItemVisible() {
				// Requires at least one entry so that there is a last tid to page from.
				if (isMore && !isLoading && mList.size() > 0) {
					last_tid = mList.get(mList.size() - 1).getTid();
					initData();
				}
			}
		});
		pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
	}

	private void initData() {
		if (last_tid == 0) {
			isMore = true;
			// Only first-page loads show the dialog, and the matching dismiss runs only for
			// replies to first-page requests.
			pd.show();
		} else
			listView.getRefreshableView().addFooterView(footer);
		isLoading = true;
		// A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
		final boolean first = last_tid == 0;
		HttpRequest.getTradeList(mContext, last_tid, new AbstractHttpRequestCallBack<List<TradeLog>>(mContext) {
			@Override
			public void onSuccess(List<TradeLog> hdTrans) {
				// An empty page ends paging until a refresh sets isMore again.
				if (hdTrans.size() == 0)
					isMore = false;
				isLoading = false;
				if (first) {
					// The old list is cleared only when a first-page reply arrives, so earlier
					// rows stay visible while the refresh is loading.
					mList.clear();
					pd.dismiss();
					listView.onRefreshComplete();
				}
				listView.getRefreshableView().removeFooterView(footer);
				mList.addAll(hdTrans);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String error) {
				if (first) {
					pd.dismiss();
					listView.onRefreshComplete();
				}
				listView.getRefreshableView().removeFooterView(footer);
				isLoading = false;
			}
		});
	}
}
