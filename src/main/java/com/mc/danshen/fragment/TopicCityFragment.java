/*
 * Shows a pull-to-refresh list of Feed items for the user's city and the tid set through setTid,
 * fetched from the feed list endpoint with type 1. Loading waits for activityClick. After that, a
 * pull-down reloads from cursor 0, and reaching the last row requests the items after the last
 * shown fid. A first-page load reads the city id from the stored location and keeps it in city_id
 * for the page requests that follow. Tapping a row opens HdDetailActivity for types 1 and 2, and
 * FeedDetailActivity with the whole Feed otherwise.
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
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.FeedAdapter;
import com.mc.danshen.domain.Feed;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.FeedDetailActivity;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.DialogListener;

import java.util.ArrayList;
import java.util.List;

public class TopicCityFragment extends Fragment {
	Context mContext;
	PullToRefreshListView dListView;
	FeedAdapter adapter;
	View footer;
	DialogListener listener;
	ProgressDialog pd;

	/**
	 * Shared with FeedAdapter, so it is cleared and appended in place, followed by a notify.
	 */
	List<Feed> mList = new ArrayList<Feed>();
	/**
	 * Cursor sent as last_fid: 0 means the first page, otherwise it is the fid of the last shown
	 * item.
	 */
	int last_fid = 0;
	/**
	 * Sent as tid on every request, and read when each request is built, so it must be set through
	 * setTid before loading.
	 */
	int tid;
	boolean isMore = true;
	boolean isLoading = false;
	/**
	 * Set at the start of initData, so activityClick loads only once.
	 */
	boolean isInit = false;
	/**
	 * Filled on each first-page load and reused unchanged by the page requests after it.
	 */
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
		adapter = new FeedAdapter(mContext, mList, listener, false);
		dListView.setAdapter(adapter);
		dListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// types 1 and 2 are activities, the rest are plain feeds
				if (mList.get(position - 1).getType() == 1
						|| mList.get(position - 1).getType() == 2) {
					Intent t = new Intent(mContext, HdDetailActivity.class);
					t.putExtra("hid", mList.get(position - 1).getHid());
					startActivity(t);
				} else {
					Intent t = new Intent(mContext, FeedDetailActivity.class);
					t.putExtra("feed", mList.get(position - 1));
					startActivity(t);
				}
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
				last_fid = 0;
				initData();
			}
		});

		dListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// The non-empty check keeps get(size - 1) valid. With fid 88 last, the next
				// request carries last_fid=88.
				if (isMore && !isLoading && !mList.isEmpty()) {
					last_fid = mList.get(mList.size() - 1).getFid();
					initData();
				}
			}
		});

		pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
	}

	/**
	 * Starts the first load. Later calls do nothing once initData has run, even if that run
	 * stopped for lack of a location, so only a pull-down can retry.
	 */
	public void activityClick() {
		if (!isInit) {
			initData();
		}
	}

	private void initData() {
		isInit = true;
		if (last_fid == 0) {
			isMore = true;
			pd.show();
			// Only the first page reads the location, and later pages reuse city_id.
			String locStr = DSApplication.getInstance().getLocation();
			// With no location the load ends here, before isLoading is set. The dialog and refresh
			// indicator are closed by hand and nothing is requested.
			if (locStr == null || locStr.equals("")) {
				Utils.showToast(mContext, getString(R.string.not_location));
				pd.dismiss();
				dListView.onRefreshComplete();
				return;
			}
			// the fourth '|'-separated field of the stored location is the city id
			city_id = locStr.split("\\|")[3];
		} else {
			// Page loads show progress with the non-selectable footer row instead of the dialog.
			dListView.getRefreshableView().addFooterView(footer, null, false);
		}
		isLoading = true;
		// A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
		final boolean first = last_fid == 0;
		RequestParams params = new RequestParams();
		// The type parameter is fixed at 1 for this list, while tid and the cursor vary.
		params.put("city_id", city_id);
		params.put("type", String.valueOf(1));
		params.put("last_fid", String.valueOf(last_fid));
		params.put("tid", String.valueOf(tid));
		HttpRequest.getFeedList(mContext, params,
				"http://api.app.example/index.php?r=feed/list",
				new AbstractHttpRequestCallBack<List<Feed>>(mContext) {
					@Override
					public void onSuccess(List<Feed> hdTrans) {
						if (hdTrans.size() == 0) {
							isMore = false;
						}
						isLoading = false;
						if (first) {
							// The list is replaced only once the first page arrives, so old items
							// stay visible during a refresh.
							mList.clear();
							pd.dismiss();
							dListView.onRefreshComplete();
						}
						// Also runs for first pages, where the footer is normally absent and the
						// call leaves the list alone.
						dListView.getRefreshableView().removeFooterView(footer);
						mList.addAll(hdTrans);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(String error) {
						// A failed request keeps mList as it was and clears isLoading, so the page
						// can be tried again.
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
