/*
 * Shows a paged, pull-to-refresh list of feeds for the topic set through setTid, loaded for the
 * city taken from the app's stored location. initData handles both kinds of load. With last_fid at
 * 0 it fetches a first page behind a progress dialog, and the reply replaces the list. Otherwise
 * it appends the next page after the last loaded feed while a loading footer is shown.
 * Pull-to-refresh resets the cursor to 0, and reaching the last row advances it; isMore and
 * isLoading stop paging after an empty page and while a request runs.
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

public class TopicSchoolFragment extends Fragment {
	PullToRefreshListView dListView;
	FeedAdapter adapter;
	Context mContext;
	List<Feed> mList = new ArrayList<Feed>();
	/**
	 * Paging cursor: 0 means a first-page load, otherwise it holds the fid of the last loaded
	 * feed.
	 */
	int last_fid = 0;
	int tid = 0;
	/**
	 * isMore turns false after an empty page and back to true on the next first-page load;
	 * isLoading is true while a page request is in flight.
	 */
	boolean isMore = true, isLoading = false, isInit = false;
	ProgressDialog pd;
	String city_id;
	View footer;
	DialogListener listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview, null);
		initView(view);
		return view;
	}
	
	/**
	 * Must be called before the view is created, because initView starts the first request with
	 * the current tid.
	 */
	public void setTid(int id) {
		tid = id;
	}
	
	private void initView(View v) {
		mContext = getActivity();
		CacheHelper.init(mContext);
		dListView = (PullToRefreshListView) v.findViewById(R.id.listView);
		footer = getActivity().getLayoutInflater().inflate(R.layout.footer_loading, null);
		adapter = new FeedAdapter(mContext, mList, listener, false);
		dListView.setAdapter(adapter);
		dListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aView, View item, int pos,
					long id) {
				// Row positions run one ahead of mList, so pos-1 is the feed index; types 1 and 2
				// open the detail screen by hid, any other type passes the whole feed.
				if (mList.get(pos-1).getType() == 1 || mList.get(pos-1).getType() == 2 ) {
					Intent in = new Intent(mContext, HdDetailActivity.class);
					in.putExtra("hid", mList.get(pos-1).getHid());
					startActivity(in);
				} else {
					Intent in = new Intent(mContext, FeedDetailActivity.class);
					in.putExtra("feed", mList.get(pos-1));
					startActivity(in);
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
				// Resetting the cursor makes initData treat this as a first page: it shows the
				// dialog, re-reads the location and resets isMore.
				last_fid = 0;
				initData();
			}
		});
		dListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Paging needs more data, no request in flight and at least one loaded feed to
				// take the cursor from.
				if(isMore&&!isLoading&&!mList.isEmpty()) {
					last_fid = mList.get(mList.size()-1).getFid();
					initData();
				}
			}
		});
		
		pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));		
		initData();
	}
	
	private void initData() {
		isInit = true;
		if(last_fid==0) {
			isMore = true;
			pd.show();
			String locStr = DSApplication.getInstance().getLocation();
			// Without a stored location there is no city id, so the first load ends here and stops
			// the refresh spinner.
			if(locStr==null||locStr.equals("")) {
				Utils.showToast(mContext, getString(R.string.not_location));
				pd.dismiss();
				dListView.onRefreshComplete();
				return;
			}
			// The location is split on '|' and its fourth field is used; for "a|b|c|42" the city
			// id is "42". Paging loads reuse the city id kept from the last first-page load.
			city_id = locStr.split("\\|")[3];
		} else {		
			// The footer is added as a non-selectable row only for paging loads and is removed
			// again when the reply or failure arrives.
			dListView.getRefreshableView().addFooterView(footer, null, false);
		}
		isLoading = true;
		// A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
		final boolean first = last_fid==0;
		RequestParams params = new RequestParams();
		params.put("city_id", city_id);
		params.put("last_fid", String.valueOf(last_fid));
		params.put("type", String.valueOf(0));
		params.put("tid", String.valueOf(tid));
		HttpRequest.getFeedList(mContext, params, "http://app.example/index.php?r=feed/list",
				new AbstractHttpRequestCallBack<List<Feed>>(mContext) {
			@Override
			public void onSuccess(List<Feed> hdTrans) {
				// An empty page stops further last-row paging until a refresh sets isMore again.
				if(hdTrans.size()==0) isMore = false;
				isLoading = false;
				if(first) {
					// Clearing before appending makes a first-page reply replace the list instead
					// of extending it.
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
				// Overrides the base class without calling it, so failures here show no toast.
				if(first) {
					pd.dismiss();
					dListView.onRefreshComplete();
				}
				dListView.getRefreshableView().removeFooterView(footer);
				isLoading = false;
				
			}
		});
	}
}
