/*
 * Shows a pull-to-refresh list of HdEnroll records, fetched page by page from the hdCollect list
 * endpoint, and opens HdDetailActivity for a tapped row. Nothing loads when the view is created:
 * the first fetch waits for activityClick. After that, a pull-down resets the cursor to 0, and
 * reaching the last row sets it to the last record's eid. Every fetch goes through initData, which
 * shares mList, the cursor and the isMore/isLoading flags with the list listeners and with its own
 * reply callbacks.
 */
package com.mc.danshen.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.DialogListener;

import java.util.ArrayList;
import java.util.List;

public class HdCollectFragment extends Fragment {

	Context mContext;
	PullToRefreshListView dListView;
	HdSimpleAdapter adapter;
	View footer;
	DialogListener listener;
	ProgressDialog pd;

	/**
	 * This is the list handed to the adapter, so it is changed in place and then followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	List<HdEnroll> mList = new ArrayList<HdEnroll>();
	/**
	 * Paging cursor sent as last_cid: 0 asks for the first page, and any other value is the eid of
	 * the last record already shown.
	 */
	int last_cid = 0;
	int tid = 0;
	/**
	 * Cleared only by an empty reply and set again on each first-page load, so paging stops after
	 * the first empty page until a refresh.
	 */
	boolean isMore = true;
	/**
	 * Set while a request is out, so reaching the last row again does not start a second page.
	 */
	boolean isLoading = false;
	/**
	 * Set by the first initData call, which makes activityClick a one-time trigger.
	 */
	boolean isInit = false;
	String city_id;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_listview, null);
		initView(v);
		return v;
	}

	public void setTid(int t) {
		tid = t;
	}

	private void initView(View v) {
		mContext = getActivity();
		CacheHelper.init(mContext);
		dListView = (PullToRefreshListView) v.findViewById(R.id.listView);
		footer = getActivity().getLayoutInflater().inflate(
				R.layout.footer_loading, null);
		adapter = new HdSimpleAdapter(mContext, mList);
		dListView.setAdapter(adapter);
		dListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Subtracting one maps the click position to an index in mList, so a tap at
				// position 3 opens the record at mList.get(2).
				startActivity(new Intent(mContext, HdDetailActivity.class)
						.putExtra("hid", mList.get(position - 1).getHid()));
			}
		});
		dListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext,
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A zero cursor makes initData show the progress dialog and replace the list,
				// rather than extend it, when the reply arrives.
				last_cid = 0;
				initData();
			}
		});

		dListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// The empty check keeps get(size - 1) in range. For example, if the last shown
				// record has eid 57, the next request carries last_cid=57.
				if (isMore && !isLoading && !mList.isEmpty()) {
					last_cid = mList.get(mList.size() - 1).getEid();
					initData();
				}
			}
		});

		pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
	}

	/**
	 * Called from outside to start loading. Calls after the first do nothing, so any later reload
	 * needs a pull-down.
	 */
	public void activityClick() {
		if (!isInit) {
			initData();
		}
	}

	private void initData() {
		isInit = true;
		if (last_cid == 0) {
			pd.show();
			isMore = true;
		} else {
			// Later pages show the loading footer, added as not selectable, instead of the
			// full-screen dialog.
			dListView.getRefreshableView().addFooterView(footer, null, false);
		}
		isLoading = true;
		// A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
		final boolean first = last_cid == 0;
		RequestParams params = new RequestParams();
		params.put("last_cid", String.valueOf(last_cid));
		HttpRequest.getEnrollList(mContext, params,
				"http://api.app.example/index.php?r=hdCollect/oneList",
				new AbstractHttpRequestCallBack<List<HdEnroll>>(mContext) {
					@Override
					public void onSuccess(List<HdEnroll> hdTrans) {
						// An empty page marks the end of the data. The list itself is left
						// unchanged apart from the clear on a first page.
						if (hdTrans.size() == 0) {
							isMore = false;
						}
						isLoading = false;
						if (first) {
							// Clearing here, and not when the refresh starts, keeps the old rows
							// visible until the new first page is in.
							mList.clear();
							pd.dismiss();
							dListView.onRefreshComplete();
						}
						// Runs on every reply to cover page loads. On a first page the footer is
						// normally absent, and the call leaves the list as it is.
						dListView.getRefreshableView().removeFooterView(footer);
						mList.addAll(hdTrans);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(String error) {
						// A failure keeps the current rows and resets only the indicators and the
						// loading flag, so the same page can be asked for again.
						if (first) {
							pd.dismiss();
							dListView.onRefreshComplete();
						}
						dListView.getRefreshableView().removeFooterView(footer);
						isLoading = false;
					}
				});
	}
}
