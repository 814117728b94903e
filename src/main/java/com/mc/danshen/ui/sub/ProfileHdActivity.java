/*
 * Lists one user's event enrolments in a pull-to-refresh list that pages with an enrolment-id
 * cursor. last_eid is 0 for the first page, which shows a progress dialog and replaces the list
 * when the reply arrives. Otherwise the last shown enrolment's eid is sent, and a loading footer
 * stays visible until the next page is appended. isMore and isLoading stop further page loads once
 * an empty page arrives or while a request is running. initView has to run before initData because
 * initData uses the dialog, list and footer that initView creates.
 */
package com.mc.danshen.ui.sub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.R;
import com.mc.danshen.adapter.HdSimpleAdapter;
import com.mc.danshen.domain.HdEnroll;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.ui.HdDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class ProfileHdActivity extends BaseActivity {

	Context mContext;
	PullToRefreshListView listView;
	List<HdEnroll> mList = new ArrayList<HdEnroll>();
	ProgressDialog pd;
	HdSimpleAdapter adapter;
	View footer;
	/**
	 * Paging cursor: 0 asks for the first page, and any other value is the eid of the last
	 * enrolment already shown.
	 */
	int last_eid = 0;
	boolean isMore = true, isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_huodong);

		initView();
		initData();
	}

	/**
	 * Owner uid from the intent; it is sent only when positive, so 0 leaves it out of the request.
	 */
	int p_uid = 0;
	
	private void initView() {
		mContext = this;
		listView = (PullToRefreshListView) findViewById(R.id.listView);

		footer = getLayoutInflater().inflate(R.layout.footer_loading, null);
		
		p_uid = getIntent().getIntExtra("p_uid", 0);
		adapter = new HdSimpleAdapter(mContext, mList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mContext, HdDetailActivity.class);
				// The clicked position is one higher than the mList index, so row 1 opens the
				// first enrolment.
				intent.putExtra("hid", mList.get(position - 1).getHid());
				startActivity(intent);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Resetting the cursor turns the next load into a first-page load that clears the
				// list.
				last_eid = 0;
				initData();
			}
		});

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Skip when an empty page has already arrived, a request is still running, or
				// there is no last item to take a cursor from.
				if (!isMore || isLoading || mList.isEmpty()) {
					return;
				}
				// Example: if the last shown enrolment has eid 57, the next request sends
				// last_eid=57.
				last_eid = mList.get(mList.size() - 1).getEid();
				initData();
			}
		});
		pd = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
	}

	private void initData() {
		if (last_eid == 0) {
			isMore = true;
			pd.show();
		} else {
			// Later pages show the loading footer instead of the dialog, and both callbacks remove
			// it again.
			listView.getRefreshableView().addFooterView(footer, null, false);
		}
		// Set before the request so a second last-item event cannot start an overlapping load.
		isLoading = true;
		// A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
		final boolean first = last_eid == 0;
		RequestParams params = new RequestParams();
		params.put("last_eid", String.valueOf(last_eid));
		if(p_uid > 0){
			params.put("p_uid", String.valueOf(p_uid));
		}
		HttpRequest
				.getEnrollList(
						mContext,
						params,
						"http://service.example/index.php?r=hdEnroll/oneList",
						new AbstractHttpRequestCallBack<List<HdEnroll>>(
								mContext) {

							@Override
							public void onSuccess(List<HdEnroll> hdTrans) {
								// An empty page marks the end, after which scrolling no longer
								// requests more.
								if (hdTrans.size() == 0) {
									isMore = false;
								}
								isLoading = false;
								// A first-page reply replaces the list instead of appending to it.
								if (first) {
									mList.clear();
									pd.dismiss();
									listView.onRefreshComplete();
								}
								listView.getRefreshableView().removeFooterView(
										footer);
								mList.addAll(hdTrans);
								adapter.notifyDataSetChanged();
							}

							@Override
							public void onFailure(String error) {
								// On failure the dialog and refresh spinner of a first page are
								// still closed and isLoading is cleared, so later loads can start.
								if (first) {
									pd.dismiss();
									listView.onRefreshComplete();
								}
								listView.getRefreshableView().removeFooterView(
										footer);
								isLoading = false;
							}
						});
	}
}
