/*
 * Shows a pull-to-refresh list of Feed items for the user's city, paged with the fid of the last
 * shown item as the cursor. Nothing is fetched when the view is built: the first load comes from
 * activityClick or a pull-to-refresh calling initData, which then marks the fragment as
 * initialized. Each reply is appended to mList, which the FeedAdapter shares, and the list is
 * cleared first for first-page replies. isLoading blocks overlapping page loads, and isMore stops
 * paging after an empty reply.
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
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.DialogListener;

import java.util.ArrayList;
import java.util.List;

public class FeedSchoolFragment extends Fragment {

	Context mContext;
	PullToRefreshListView dListView;
	FeedAdapter adapter;
	List<Feed> mList = new ArrayList<Feed>();
	ProgressDialog pd;
	DialogListener listener;
	int last_fid = 0;
	/**
	 * Set only on first-page loads, so later pages reuse the city chosen when the list was last
	 * refreshed.
	 */
	String city_id;

	boolean isMore = true;
	boolean isLoading = false;
	boolean isInit = false;
	View footer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview, null);
		initView(view);
		return view;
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position p maps to mList index p-1, so the first item sits at position 1. Types
				// 1 and 2 open HdDetailActivity by hid; the rest pass the whole Feed to
				// FeedDetailActivity.
				if (mList.get(position - 1).getType() == 1
						|| mList.get(position - 1).getType() == 2) {
					Intent t = new Intent(mContext, HdDetailActivity.class);
					t.putExtra("hid", mList.get(position - 1)
							.getHid());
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
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				last_fid = 0;
				initData();
			}
		});
		dListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// The cursor is the last item's fid; for example, if it is 340, the next
						// request sends last_fid=340. An empty list is skipped because it has no
						// last item.
						if (isMore == true && isLoading == false && !mList.isEmpty()) {
							last_fid = mList.get(mList.size() - 1)
									.getFid();
							initData();
						}
					}
				});
		pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
	}

	/**
	 * Loads only once: after any initData call, isInit stays true, so later calls do nothing and
	 * further loads come from refresh or paging. Must run after onCreateView, since initData uses
	 * the dialog and list built in initView.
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
			String locStr = DSApplication.getInstance().getLocation();
			// The location string is split on '|' and its fourth field taken, so it needs at least
			// four fields; for example, "a|b|c|12" gives city_id "12". A null or empty location
			// sends "0".
			if (locStr != null && !locStr.equals("")) {
				city_id = locStr.split("\\|")[3];
			} else {
				city_id = "0";
			}
		} else {
			dListView.getRefreshableView().addFooterView(footer, null, false);
		}
		isLoading = true;
		// A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
		final boolean first = last_fid == 0;
		RequestParams params = new RequestParams();
		params.put("city_id", city_id);
		params.put("last_fid", String.valueOf(last_fid));
		params.put("type", String.valueOf(0));
		HttpRequest.getFeedList(mContext, params, "http://api.example/index.php?r=feed/list",
				new AbstractHttpRequestCallBack<List<Feed>>(mContext) {
					@Override
					public void onSuccess(List<Feed> hdTrans) {
						if (hdTrans.size() == 0) {
							isMore = false;
						}
						isLoading = false;
						if (first) {
							mList.clear();
							pd.dismiss();
							dListView.onRefreshComplete();
						}
						dListView.getRefreshableView().removeFooterView(footer);
						mList.addAll(hdTrans);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(String error) {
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
